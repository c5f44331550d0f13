/*
 * Pairs one SingleQuestion, null until assigned, with its answer list, which starts empty rather
 * than null.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

public class HYQuesDetailCacheBean extends HYViewCacheBean{
	
	public HYQuestion.SingleQuestion singleQuestion;
	public List<HYQuestion.SingleAnswer> answerList = new ArrayList<HYQuestion.SingleAnswer>();
}
