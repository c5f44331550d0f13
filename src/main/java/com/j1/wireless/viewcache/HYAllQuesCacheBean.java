/*
 * Caches a screen's questions, starting as an empty list, together with the user's own doctor,
 * which starts null.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

public class HYAllQuesCacheBean extends HYViewCacheBean {

	public List<HYQuestion.SingleQuestion> questionList = new ArrayList<HYQuestion.SingleQuestion>();

	public HYDoctor.Doctor myDoctor;
}
