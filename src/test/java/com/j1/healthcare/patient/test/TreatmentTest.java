/*
 * Robolectric tests that drive SQLOperateImpl against the treatment table of the database that
 * DatabaseHelper creates and seeds. Each test builds its own SQLOperateImpl on the Robolectric
 * application context. Every count assertion assumes the table holds only the single seeded row
 * when the test begins.
 */
package com.j1.healthcare.patient.test;

import android.content.Context;
import android.database.Cursor;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.DatabaseHelper;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreatmentTest {
	private Context getContext() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void selectTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());
		// Expects just the row seeded by onCreate.
		int count = sql.getCount(DatabaseHelper.TABLE_TREATMENT);
		LogUtils.d("count : " + count);
		Assert.assertEquals(1, count);
	}

	@Test
	public void insertTreatmentTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());
		HYDossier.SingleTreatment.Builder singleTreatment = null;
		List<HYDossier.SingleTreatment> singleTreatmentList = new ArrayList<HYDossier.SingleTreatment>();
		// Builds twenty treatments with ids 0 to 19, each holding five identical drugs.
		for (int j = 0; j < 20; j++) {
			singleTreatment = HYDossier.SingleTreatment.newBuilder();
			singleTreatment.setId(j);
			singleTreatment.setDescription("骨折");
			singleTreatment.setImages("d:,d:,d:,d:,d:,d:");
			for (int i = 0; i < 5; i++) {
				HYDossier.Drug.Builder drugBuilder = HYDossier.Drug.newBuilder();
				drugBuilder.setId(i);
				drugBuilder.setImageUrl("e:");
				drugBuilder.setName("龙骨丹");
				drugBuilder.setPrice("20元");
				drugBuilder.setAmount("10");
				// Index i always equals the list's current size, so each drug is appended in
				// order.
				singleTreatment.addDrugList(i, drugBuilder.build());
			}
			singleTreatment.setBeginDate("2014-01-02");
			singleTreatment.setHospital("北京大学附属医院");
			singleTreatment.setDepartment("骨科");
			singleTreatment.setIllType("复诊");
			singleTreatment.setDoctor("李时珍");
			singleTreatmentList.add(singleTreatment.build());

		}
		for (HYDossier.SingleTreatment treatment : singleTreatmentList) {
			// Each row gets the treatment id, a fixed dossier id of 11 and the protobuf bytes of
			// the treatment.
			sql.insert(SQLOperateImpl.INSERT_TREATMENT_SQL, new Object[] { treatment.getId(), 11, treatment.toByteArray() });
		}
		// 21 = 20 inserted rows + 1 seeded row.
		Assert.assertEquals(21, sql.getCount(DatabaseHelper.TABLE_TREATMENT));
	}

	@Test
	public void selectTreatmentTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());

		List<Object> list = new ArrayList<Object>();
		// Passes no bound arguments.
		Cursor result = sql.select(SQLOperateImpl.SELECT_TREATMENT_SQL, null);
		while (result.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", result.getInt(result.getColumnIndex("treatment_id")));
			map.put("dossier_id", result.getInt(result.getColumnIndex("dossier_id")));
			// The payload is read back as raw bytes rather than text.
			map.put("treatment_data", result.getBlob(result.getColumnIndex("treatment")));
			list.add(map);
		}
		if (result != null) {
			result.close();
		}
		LogUtils.d("List<Object> : " + list);
		// Exactly one row, the seeded one, must come back.
		Assert.assertEquals(1, list.size());
		// The seeded row's treatment_id must equal Constants.CASE_ID; the int constant is boxed to
		// Integer and compared with the Integer stored in the map.
		Assert.assertEquals(Constants.CASE_ID, ((HashMap<?, ?>) list.get(0)).get("id"));
	}

	@Test
	public void deleteTreatmentTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());



		// One bound argument, 1, for the placeholder in DELETE_TREATMENT_WHERE_ID_SQL.
		sql.delete(SQLOperateImpl.DELETE_TREATMENT_WHERE_ID_SQL, new Object[] { 1 });

		int count = sql.getCount(DatabaseHelper.TABLE_TREATMENT);
		LogUtils.d("count : " + count);
		// Only treatment 1 goes; the seeded example treatment stays.
		Assert.assertEquals(1, count);


	}

}
