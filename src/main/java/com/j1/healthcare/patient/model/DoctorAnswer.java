/*
 * Mutable holder for one doctor's reply to a question, filled field by field through setters and
 * read back unchanged through getters, with no validation. Any field never set stays null, or 0
 * for the numeric ones. getAnswerInfo is the only derived value: it joins the answer text with the
 * doctor's sex and age for display.
 */
package com.j1.healthcare.patient.model;

import android.graphics.drawable.Drawable;

public class DoctorAnswer {
	/**
	 * DOC_TEXT and DOC_RECORD are the two style codes, 1 and 2, defined for setDocAnsStyle. The
	 * setter stores any int without checking it, so an unset style reads as 0, which is neither
	 * code.
	 */
	public static final int DOC_TEXT = 1;
	public static final int DOC_RECORD = 2;
	
	private long questionId;
	private String answerTime;
	private String doctorName;
	private String doctorRank;
	private String doctorSex;
	private String doctorAge;
	private String doctorAnswer;
	private Drawable doctorImg;
	private int doctorAnsStyle;
	private int docRecTime;
	/**
	 * Takes an int that is widened into the long field, so ids above Integer.MAX_VALUE cannot be
	 * passed through this setter.
	 */
	public void setQuestionId(int id) {
		this.questionId = id;
	}
	
	public long getQuestionId() {
		return questionId;
	}
	
	public void setAnswerTime(String answer) {
		this.answerTime = answer;
	}
	
	public String getAnswerTime() {
		return answerTime;
	}
	
	public void setDoctorName(String name) {
		this.doctorName = name;
	}
	
	public String getDoctorName() {
		return doctorName;
	}
	
	public void setDoctorRank(String rank) {
		this.doctorRank = rank;
	}
	
	public String getDoctorRank() {
		return doctorRank;
	}
	
	public void setDoctorSex(String sex) {
		this.doctorSex = sex;
	}
	
	public String getDoctorSex() {
		return doctorSex;
	}
	
	public void setDoctorImg(Drawable doctorImg) {
		this.doctorImg = doctorImg;
	}
	
	public Drawable getDoctorImg() {
		return doctorImg;
	}
	
	public void setDoctorAge(String age) {
		this.doctorAge = age;
	}
	
	public String getDoctorAge() {
		return doctorAge;
	}
	
	public void setDoctorAnswer(String answer) {
		this.doctorAnswer = answer;
	}
	
	public String getDoctorAnswer() {
		return doctorAnswer;
	}
	
	public void setDocAnsStyle(int style) {
		this.doctorAnsStyle = style;
	}
	
	/**
	 * Returns the code stored by setDocAnsStyle, or 0 if it was never set.
	 */
	public int gtDocAnsStyle() {
		return doctorAnsStyle;
	}
	
	public void setDocRecordTime(int time) {
		this.docRecTime = time;
	}
	
	public int getDocRecordTime() {
		return docRecTime;
	}
	
	/**
	 * For example, answer "Rest", sex "M" and age "40" give "Rest(M,40)"; any unset part prints as
	 * "null" through string concatenation.
	 */
	public String getAnswerInfo() {
		return getDoctorAnswer() + "(" + getDoctorSex()+"," + getDoctorAge()+")";
	}
}
