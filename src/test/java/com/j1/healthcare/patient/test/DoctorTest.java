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
		// The variable is named online but holds the offline status, and every doctor gets it.
		HYDoctor.loginStatus online = HYDoctor.loginStatus.offline;
		HYDoctor.Doctor.Builder doctorBuilder1 = null;
		List<HYDoctor.Doctor> doctorList = new ArrayList<HYDoctor.Doctor>();
		// Builds 20 doctors with ids 0 to 19; every other field is the same for all of them.
		for (int j = 0; j < 20; j++) {
			doctorBuilder1 = HYDoctor.Doctor.newBuilder();
			doctorBuilder1.setId(j);
			doctorBuilder1.setImageUrl("d:");
			doctorBuilder1.setRealname("张仲景");
			doctorBuilder1.setTitle("副教授");
			doctorBuilder1.setHospital("仁济医院");
			doctorBuilder1.setLevel("三甲医院");
			doctorBuilder1.setDepartment("妇产科");
			doctorBuilder1.setConsultCount(2);
			doctorBuilder1.setVisitCount(5);
			doctorBuilder1.setLatestVisitDate("2014-7-18");
			doctorBuilder1.setLatestConsultDate("2014-7-17");
			doctorBuilder1.setStatus(online);
			doctorBuilder1.setConsultPrice(6.0F);
			doctorBuilder1
			.setIntro("特长:骨折后咬合错乱及畸形的治疗、涎腺肿瘤标记物的研究。");
			doctorBuilder1.setExpertField("骨科、儿科");
			doctorBuilder1.setEducation("大专");
			doctorBuilder1.setAchievement("学术研究成果和获奖介绍");
			doctorBuilder1.setRelationType("私人医生");
			doctorBuilder1.setPatientAmount(20);
			doctorBuilder1.setConsultAmount(21);
			doctorList.add(doctorBuilder1.build());
		}
		// Writes each doctor as HYDoctorSender does: id, the protobuf bytes, the relation type.
		for (HYDoctor.Doctor tempObject : doctorList) {
			sql.insert(SQLOperateImpl.INSERT_DOCTOR_SQL, new Object[] { tempObject.getId(), tempObject.toByteArray(), tempObject.getRelationType() });
			LogUtils.d("插入成功");

		}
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
