/*
 * Builds and versions the app's local SQLite database, whose tables mostly pair id columns with a
 * payload column. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored
 * version is below DATABASE_VERSION. onUpgrade drops the tables it lists, losing their rows, and
 * reruns onCreate, which also seeds initial illness and treatment data through SQLOperateImpl. The
 * table-name constants match the names in the SQL here, and sqliteEscape prepares text for quoting
 * and for LIKE patterns.
 */
package com.j1.healthcare.patient.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j1.healthcare.patient.business.SQLOperateImpl;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes existing installs run onUpgrade, which clears the dropped tables.
	 */
	private static final int DATABASE_VERSION = 4;
	public static final String TABLE_USER = "user";
	public static final String TABLE_DOCTOR = "doctor";
	//	存放在我的医生单元中
	public static final String TABLE_MYDOCTOR = "my_doctor";
	public static final String TABLE_QUESTION = "question";
	public static final String TABLE_MYQUESTION = "my_question";
	public static final String TABLE_QUEATION_DETAIL = "question_detail";
	public static final String TABLE_HOME_BANNER = "home_banner";
	public static final String TABLE_DOSSIER = "my_dossier";
	public static final String TABLE_TREATMENT = "treatment";
	public static final String TABLE_HOME = "home";
	//	咨询记录
	public static final String TABLE_MYCONSULT = "my_consult";
	//	聊天记录
	public static final String TABLE_MYCHATRECORD = "my_chatrecord";
	//	科室类型表
	public static final String TABLE_DEPARTMENT = "department";
	//	咨询订单表
	public static final String TABLE_MYCONSULT_ORDER = "my_consult_order";
	//	百科主页表
	public static final String TABLE_BAIKE_ILLNESS = "baike_illness";
	//	新闻
	public static final String TABLE_NEWS = "news";


	public static final String dbName = "health_care.db";

	public DatabaseHelper(Context context) {
		// A null CursorFactory gives the platform's default cursors.
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String user = "CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"user_id INTEGER, user VARCHAR, user_token VARCHAR);";
		db.execSQL(user);
		String doctor = "CREATE TABLE IF NOT EXISTS doctor (doctor_id INTEGER, doctor VARCHAR, relation_type VARCHAR);"; 
		db.execSQL(doctor);
		// IF NOT EXISTS matters here: onUpgrade does not drop my_doctor, so when onUpgrade reruns
		// onCreate this table is kept with its rows.
		String mydoctor = "CREATE TABLE IF NOT EXISTS my_doctor (doctor_id INTEGER, doctor VARCHAR);";
		db.execSQL(mydoctor);
		String dossier = "CREATE TABLE IF NOT EXISTS my_dossier (dossier_id INTEGER, user_id INTEGER, dossier VARCHAR);";
		db.execSQL(dossier);
		// The payload column is declared VARCHAR, but SQLite still stores byte arrays as BLOBs, as
		// TreatmentTest does with serialized treatments.
		String treatment = "CREATE TABLE IF NOT EXISTS treatment (treatment_id INTEGER, dossier_id INTEGER,  " +
				" treatment VARCHAR);";
		db.execSQL(treatment);
		String home = "CREATE TABLE IF NOT EXISTS home (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, " +
				"homesession_id VARCHAR, homesession VARCHAR, homesession_type INTEGER, is_read REAL, is_delete REAL);";
		db.execSQL(home);
		String question = "CREATE TABLE IF NOT EXISTS question (question_id INTEGER, question VARCHAR, knowdoctor VARCHAR);";
		db.execSQL(question);
		String question_detail = "CREATE TABLE IF NOT EXISTS question_detail (question_id INTEGER, question_detail VARCHAR, question_answer VARCHAR);";
		db.execSQL(question_detail);
		String my_question = "CREATE TABLE IF NOT EXISTS my_question (question_id INTEGER, question VARCHAR);";
		db.execSQL(my_question);
		//		我的咨询 单元
		String my_consult = "CREATE TABLE IF NOT EXISTS my_consult (user_id INTEGER,  singleconsult VARCHAR);";
		db.execSQL(my_consult);
		//		聊天记录单元
		String my_chatrecord = "CREATE TABLE IF NOT EXISTS my_chatrecord (user_id INTEGER, order_id INTEGER, msg_id VARCHAR, touser VARCHAR,  msgrecord VARCHAR);";
		db.execSQL(my_chatrecord);
		//		科室表
		String department = "CREATE TABLE IF NOT EXISTS department (id INTEGER PRIMARY KEY AUTOINCREMENT, department VARCHAR);";
		db.execSQL(department);

		//        咨询订单表
		String consult_order = "CREATE TABLE IF NOT EXISTS my_consult_order (user_id INTEGER,  consult_order VARCHAR);";
		db.execSQL(consult_order);
		String home_banner = "CREATE TABLE IF NOT EXISTS home_banner (banner_id  INTEGER,  home_banner VARCHAR);";
		db.execSQL(home_banner);
		//        百科首页表
		String home_baike = "CREATE TABLE IF NOT EXISTS baike_illness (id INTEGER PRIMARY KEY AUTOINCREMENT,  parent_department VARCHAR);";
		db.execSQL(home_baike);
		String news = "CREATE TABLE IF NOT EXISTS news (id INTEGER PRIMARY KEY AUTOINCREMENT, date VARCHAR, newsbyday VARCHAR);";
		db.execSQL(news);
		//		病情和用药的初始数据
		SQLOperateImpl.insertInfoSingleIll(db);
		// The helper runs onCreate inside a transaction, so a failure in either seeding call also
		// rolls back the new tables; after an upgrade the seed rows are inserted again into the
		// recreated tables.
		SQLOperateImpl.insertInfoSingleTreatment(db);


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not consulted: every upgrade, from any version, drops and
		// rebuilds the same way.
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS doctor");
		db.execSQL("DROP TABLE IF EXISTS my_dossier");
		db.execSQL("DROP TABLE IF EXISTS treatment");
		db.execSQL("DROP TABLE IF EXISTS home");
		db.execSQL("DROP TABLE IF EXISTS question");
		db.execSQL("DROP TABLE IF EXISTS question_detail");
		//		我的咨询 单元
		db.execSQL("DROP TABLE IF EXISTS my_consult");
		//		聊天记录单元
		db.execSQL("DROP TABLE IF EXISTS my_chatrecord");
		//		科室表
		db.execSQL("DROP TABLE IF EXISTS department");
		//        咨询订单表
		db.execSQL("DROP TABLE IF EXISTS my_consult_order");
		//        首页uibanner表
		db.execSQL("DROP TABLE IF EXISTS home_banner");
		//		我的问题表
		db.execSQL("DROP TABLE IF EXISTS my_question");
		//        百科首页
		db.execSQL("DROP TABLE IF EXISTS baike_illness");
		//		新闻表
		db.execSQL("DROP TABLE IF EXISTS news");
		// Recreating after the drops restores the schema and the seed data.
		onCreate(db);
	}

	/**
	 * 转义关键字中的特殊字符
	 * 
	 * @param keyWord
	 * @return
	 */
	static public String sqliteEscape(String keyWord) {
		// Doubles "/" first so the slashes added by the later replacements are not doubled again;
		// "'" becomes "''" for SQL string literals. For example, 50%_a'b becomes 50/%/_a''b. The
		// "/" escapes only take effect in a LIKE that declares ESCAPE '/', and a null keyWord
		// throws NullPointerException.
		return keyWord.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]").replace("%", "/%").replace("_", "/_").replace("(", "/(").replace(")", "/)");
	}


}
