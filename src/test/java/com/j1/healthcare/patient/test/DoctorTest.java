/*
 * Exercises the doctor table through SQLOperateImpl on a Robolectric application context. The test
 * method builds twenty HYDoctor.Doctor protobuf messages, stores each one as a row of id,
 * serialized bytes and relation type, and then counts the rows in the table. Each method creates
 * its own SQLOperateImpl from the context that getContext returns.
 */
package com.j1.healthcare.patient.test;

import android.content.Context;

import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.DatabaseHelper;
import com.j1.pb.model.HYDoctor;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoctorTest {
	/**
	 * Robolectric supplies the application, so the database helper gets a real Context without a
	 * device.
	 */
	private Context getContext() {
		return RuntimeEnvironment.getApplication();
	}

	public void selectTest() {
		// Only constructs the helper; no query runs.
		new SQLOperateImpl(
				getContext());

	}

	@Test
	public void insertTest() {
		SQLOperateImpl sql = new SQLOperateImpl(
				getContext());
		// Every doctor gets the offline status.
		HYDoctor.loginStatus status = HYDoctor.loginStatus.offline;
		HYDoctor.Doctor.Builder doctorBuilder = null;
		List<HYDoctor.Doctor> doctorList = new ArrayList<HYDoctor.Doctor>();
		// Builds 20 doctors with ids 0 to 19; every other field is the same for all of them.
		for (int j = 0; j < 20; j++) {
			// A new builder on each pass keeps one doctor's fields from carrying into the next,
			// and build() fixes the values set so far.
			doctorBuilder = HYDoctor.Doctor.newBuilder();
			doctorBuilder.setId(j);
			doctorBuilder.setImageUrl("d:");
			doctorBuilder.setRealname("张仲景");
			doctorBuilder.setTitle("副教授");
			doctorBuilder.setHospital("仁济医院");
			doctorBuilder.setLevel("三甲医院");
			doctorBuilder.setDepartment("妇产科");
			doctorBuilder.setConsultCount(2);
			doctorBuilder.setVisitCount(5);
			doctorBuilder.setLatestVisitDate("2014-7-18");
			doctorBuilder.setLatestConsultDate("2014-7-17");
			doctorBuilder.setStatus(status);
			doctorBuilder.setConsultPrice(6.0F);
			doctorBuilder
			.setIntro("特长:骨折后咬合错乱及畸形的治疗、涎腺肿瘤标记物的研究。");
			doctorBuilder.setExpertField("骨科、儿科");
			doctorBuilder.setEducation("大专");
			doctorBuilder.setAchievement("学术研究成果和获奖介绍");
			doctorBuilder.setRelationType("私人医生");
			doctorBuilder.setPatientAmount(20);
			doctorBuilder.setConsultAmount(21);
			doctorList.add(doctorBuilder.build());
		}
		// Writes each doctor as HYDoctorSender does: id, the protobuf bytes, the relation type.
		for (HYDoctor.Doctor doctor : doctorList) {
			sql.insert(SQLOperateImpl.INSERT_DOCTOR_SQL, new Object[] { doctor.getId(), doctor.toByteArray(), doctor.getRelationType() });
			LogUtils.d("插入成功");

		}
		// Expecting exactly 20 assumes the doctor table is empty in this test's database before
		// the inserts, so any row already there would fail the assertion.
		Assert.assertEquals(20, sql.getCount(DatabaseHelper.TABLE_DOCTOR));

	}

	public void selectDoctorTest() {
		new SQLOperateImpl(
				getContext());
	}

	public void deleteDoctorTest() {

		new SQLOperateImpl(
				getContext());

	}

}
