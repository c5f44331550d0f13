/*
 * Pairs one SingleIll, null until assigned, with a list of SingleTreatment entries that starts
 * empty.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

import java.util.ArrayList;
import java.util.List;

public class HYSingleIllDetailCacheBean extends HYViewCacheBean{

	public HYDossier.SingleIll singleIll;
	public List<HYDossier.SingleTreatment> singleTreatList = new ArrayList<HYDossier.SingleTreatment>();

}
