/*
 * Exercises the dossier table through SQLOperateImpl under Robolectric and relies on one example
 * dossier already being present in the database. Counting, inserting, selecting, deleting
 * everything and deleting by id are each checked against that starting count of one row. Each row
 * holds a dossier id, a user id and a serialized HYDossier.SingleIll, and reads parse that blob
 * back to get fields such as the illness text.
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
public class DossierTest {
	private Context getContext() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void selectTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());
		int count = sql.getCount(DatabaseHelper.TABLE_DOSSIER);
		LogUtils.d("count : " + count);
		// A count of one confirms that the table holds exactly the example row before this test
		// writes anything.
		Assert.assertEquals(1, count);

	}

	@Test
	public void insertDossierTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());
		HYDossier.SingleIll.Builder singleIll = null;
		List<HYDossier.SingleIll> singleIllList = new ArrayList<HYDossier.SingleIll>();
		// Start dates are built by concatenation, so j = 5 gives "2014-01-5" and j = 0 gives
		// "2014-01-0".
		for (int j = 0; j < 20; j++) {
			singleIll = HYDossier.SingleIll.newBuilder();
			singleIll.setId(j);
			singleIll.setStartDate("2014-01-" + j);
			singleIll.setDepartment("骨科");
			singleIll.setIllType("复诊");
			singleIll.setHospital("北京大学附属医院");
			singleIll.setDoctor("李时珍");
			singleIll.setDescription("骨折");
			singleIll.setEndDate("2014-02-03");
			singleIll.setRealname("李三");
			singleIll.setAge(j);
			singleIll.setGender("男");
			singleIll.setIllness("骨折");
			singleIllList.add(singleIll.build());

		}
		for (HYDossier.SingleIll dossier : singleIllList) {
			// Values bind by position: id, a fixed user id of 11, then the protobuf bytes. Their
			// order has to follow the placeholders in INSERT_DOSSIER_SQL.
			sql.insert(SQLOperateImpl.INSERT_DOSSIER_SQL, new Object[] { dossier.getId(), 11, dossier.toByteArray() });

		}
		int count = sql.getCount(DatabaseHelper.TABLE_DOSSIER);
		LogUtils.d("count : " + count);
		// The twenty new rows plus the one row already present give 21.
		Assert.assertEquals(21, count);

	}

	@Test
	public void selectDossierTest() throws Exception {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());

		List<Object> list = new ArrayList<Object>();
		Cursor result = sql.select(SQLOperateImpl.SELECT_DOSSIER_SQL, null);
		// Each column read here has to be in SELECT_DOSSIER_SQL's result, because getColumnIndex
		// returns -1 for a missing name.
		while (result.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", result.getInt(result.getColumnIndex("dossier_id")));
			map.put("user_id", result.getInt(result.getColumnIndex("user_id")));
			// The blob column is parsed back into a SingleIll so that its illness field can be
			// compared with the expected text below.
			map.put("illness", HYDossier.SingleIll.parseFrom(result.getBlob(result.getColumnIndex("dossier"))).getIllness());
			list.add(map);
		}
		if (result != null) {
			result.close();
		}
		LogUtils.d("List<Object> : " + list);
		Assert.assertEquals(1, list.size());
		HashMap<?, ?> seed = (HashMap<?, ?>) list.get(0);
		// The only row has to be the example dossier: its id equals Constants.CASE_ID and its
		// parsed illness matches the expected description.
		Assert.assertEquals(Constants.CASE_ID, seed.get("id"));
		Assert.assertEquals("脚踝扭伤，久站痛感会越来越强烈", seed.get("illness"));
	}

	@Test
	public void deleteDossierTest() {

		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());
		// The call passes no bind arguments, and the expected count of 0 shows that
		// DELETE_DOSSIER_SQL removes every row, including the example one.
		sql.delete(SQLOperateImpl.DELETE_DOSSIER_SQL);
		int count = sql.getCount(DatabaseHelper.TABLE_DOSSIER);
		LogUtils.d("count : " + count);
		Assert.assertEquals(0, count);

	}

	@Test
	public void deleteDossierWhereIdTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());

		// Binds 1 as the single argument of DELETE_DOSSIER_WHERE_ID_SQL.
		sql.delete(SQLOperateImpl.DELETE_DOSSIER_WHERE_ID_SQL, new Object[] { 1 });

		int count = sql.getCount(DatabaseHelper.TABLE_DOSSIER);
		LogUtils.d("count : " + count);
		// Only dossier 1 goes; the seeded example dossier stays.
		Assert.assertEquals(1, count);
	}

}
