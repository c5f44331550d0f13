/*
 * Mutable holder for one question: its text, image address, patient data, time, department, answer
 * count and the DoctorAnswer list attached to it. Values go in through setters and come back
 * unchanged, and getQuestionInfo formats the question text with the patient's sex and age.
 * setAllDocAnswer keeps the caller's list itself, so later changes to that list show through
 * getAllDocAnswer.
 */
package com.j1.healthcare.patient.model;

import java.util.ArrayList;

/**
 * 问题详情
 * 
 */
public class FreeQuestion {

	/**
	 * Same codes, 1 and 2, as in DoctorAnswer; nothing in this class reads them, nor the two ID
	 * strings below.
	 */
	public static final int DOC_TEXT = 1;
	public static final int DOC_RECORD = 2;
	public static final String PAT_REGIS_ID = "regisiter_id";
	public static final String PAT_TEMP_ID = "temporary_id";
	
	private long questionId;
	private String questionDetail;
	private String imgUrl;
	private String patientSex;
	private String patientAge;
	private String patientId;
	private String questionTime;
	private String department;
	/**
	 * Answer count kept as text and set on its own; it is not computed from docList, so the two
	 * can disagree.
	 */
	private String answerNum;

	private ArrayList<DoctorAnswer> docList;
	public void setQuestionId(long id) {
		this.questionId = id;
	}
	
	public long getQuestionId() {
		return questionId;
	}
	
	public void setQuestionDetail(String detail) {
		this.questionDetail = detail;
	}
	
	public String getQuestionDetail() {
		return questionDetail;
	}
	
	public String getQuestionImgUrl() {
		return imgUrl;
	}
	
	public void setQuestionImgUrl(String url) {
		this.imgUrl = url;
	}
	
	public void setPatientSex(String sex) {
		this.patientSex = sex;
	}
	
	public String getPatientSex() {
		return patientSex;
	}
	
	public void setPatientId(String id) {
		this.patientId = id;
	}
	
	public String getPatientId() {
		return patientId;
	}
	
	public void setPatientAge(String age) {
		this.patientAge = age;
	}
	
	public String getPatientAge() {
		return patientAge;
	}
	
	/**
	 * For example, detail "Headache", sex "F" and age "30" give "Headache(F,30)"; unset parts
	 * print as "null".
	 */
	public String getQuestionInfo() {
		return getQuestionDetail() + "(" + getPatientSex() + "," + getPatientAge() + ")";
	}
	
	public void setQuestionTime(String time) {
		this.questionTime = time;
	}
	
	public String getQuestionTime() {
		return questionTime;
	}
	
	public void setDepartment(String department)
	{
		this.department = department;
	}
	
	public String getDepartment( )
	{
		return department;
	}
	
	public String getAnswerNum() {
		return answerNum;
	}
	
	public void setAnswerNum(String num) {
		this.answerNum = num;
	}
	
	/**
	 * Stores the reference, not a copy; null is accepted and handed back as null by
	 * getAllDocAnswer.
	 */
	public void setAllDocAnswer(ArrayList<DoctorAnswer> docList) {
		
		this.docList = docList;
	}
	
	public ArrayList<DoctorAnswer> getAllDocAnswer() {
		return docList;
	}
	
	
}
