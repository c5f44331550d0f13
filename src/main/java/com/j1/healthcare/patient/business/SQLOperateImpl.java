/*
 * Stores the SQL text and column names for the app's local tables, such as users, doctors,
 * dossiers, treatments, home items, questionnaires, consults, chat records, banners and news. The
 * nested classes give the column names callers pass to getColumnIndex on cursors returned by
 * select. Each write method opens the writable database from DatabaseHelper and runs one statement
 * in its own transaction. select hands its cursor back to the caller open. Two static methods
 * write a sample dossier and a sample treatment into a database the caller passes in, as
 * serialized HYDossier messages.
 */
package com.j1.healthcare.patient.business;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j1.healthcare.patient.utils.Constants;
import com.j1.healthcare.patient.utils.DatabaseHelper;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.util.LogUtils;

public class SQLOperateImpl {

    /**
     * Static, so each new instance replaces the helper used by every instance.
     */
    private static DatabaseHelper databaseHelper;   //定义SQL数据库

    //用户基本表
    public static String INSERT_USER_SQL = "INSERT INTO user (user_id, user, user_token) values (?, ?, ?)";
    /**
     * The user_id placeholder takes the value bound by the caller. With no row for that id the
     * cursor is empty.
     */
    public static String SELECT_USER_SQL = "SELECT * FROM user where user_id = ?";
    public static String DELETE_USER_SQL = "DELETE FROM user where user_id = ?";
    public static String SELECT_USERS_SQL = "SELECT * FROM user";
    public static String DELETE_USERS_SQL = "DELETE FROM user";

    /**
     * Constants for the user table's columns, matching the names used in the user statements
     * above. Read a row as cur.getString(cur.getColumnIndex(User.USER)).
     */
    public static class User {
        public static final String USER_ID = "user_id";
        public static final String USER = "user";
        public static final String USER_TOKEN = "user_token";
    }

    //私人医生
    public static String INSERT_DOCTOR_SQL = "INSERT INTO doctor(doctor_id, doctor, relation_type)values(?, ?, ?)";
    public static String SELECT_DOCTOR_SQL = "SELECT * FROM doctor";
    /**
     * relation_type is bound by the caller, so the same statement serves any relation value stored
     * by INSERT_DOCTOR_SQL.
     */
    public static String SELECT_PRIVATE_DOCTOR_SQL = "SELECT * FROM doctor where relation_type = ?";
    public static String DELETE_DOCTOR_SQL = "DELETE FROM doctor";

    public static class Doctor {
        public static final String DOCTOR_ID = "doctor_id";
        public static final String DOCTOR = "doctor";
        public static final String RELATION_TYPE = "relation_type";
    }

    //我的私人医生
    public static String INSERT_MYDOCTOR_SQL = "INSERT INTO my_doctor(doctor_id, doctor)values(?, ?)";
    public static String SELECT_MYDOCTOR_SQL = "SELECT * FROM my_doctor";
    public static String DELETE_MYDOCTOR_SQL = "DELETE FROM my_doctor";

    public static class MyDoctor {
        public static final String DOCTOR_ID = "doctor_id";
        public static final String DOCTOR = "doctor";
    }

    //客户病历表，记录客户存储在服务器的病历ID与自己用户ID
    public static String INSERT_DOSSIER_SQL = "INSERT INTO my_dossier (dossier_id, user_id, dossier) values (?, ?, ?)";
    public static String SELECT_DOSSIER_SQL = "SELECT * FROM my_dossier";
    public static String SELECT_DOSSIER_WHERE_ID_SQL = "SELECT * FROM my_dossier WHERE dossier_id = ?";
    public static String DELETE_DOSSIER_SQL = "DELETE FROM my_dossier";
    /**
     * Removes only the dossier with the given id. DELETE_DOSSIER_SQL below clears the whole table.
     */
    public static String DELETE_DOSSIER_WHERE_ID_SQL = "DELETE FROM my_dossier WHERE dossier_id = ?";
    /**
     * The <> comparison deletes every dossier except the given id, so only that row remains.
     */
    public static String DELETE_DOSSIER_WHERE_NOT_ID_SQL = "DELETE FROM my_dossier WHERE dossier_id <> ?";

    public static class Dossier {
        public static final String DOSSIER_ID = "dossier_id";
        public static final String USER_ID = "user_id";
        public static final String DOSSIER = "dossier";
    }

    //客户治疗表，记录治疗ID与所属病历ID
    public static String INSERT_TREATMENT_SQL = "INSERT INTO treatment ( treatment_id,  dossier_id,   treatment) values (?, ?, ?)";
    public static String SELECT_TREATMENT_SQL = "SELECT * FROM treatment";
    /**
     * Filters on dossier_id, so it returns every treatment that belongs to one dossier. The delete
     * statements below match on treatment_id.
     */
    public static String SELECT_TREATMENT_WHERE_ID_SQL = "SELECT * FROM treatment where dossier_id = ?";
    public static String DELETE_TREATMENT_SQL = "DELETE FROM treatment";
    public static String DELETE_TREATMENT_WHERE_ID_SQL= "DELETE FROM treatment where treatment_id = ?";
    /**
     * Keeps only the treatment whose treatment_id equals the argument and deletes the rest.
     */
    public static String DELETE_TREATMENT_WHERE_NOT_ID_SQL= "DELETE FROM treatment where treatment_id <> ?";

    public static class Treatment {
        public static final String TREATMENT_ID = "treatment_id";
        public static final String DOSSIER_ID = "dossier_id";
        public static final String TREATMENT = "treatment";
    }

    /**
     * The id column is not set here, so its value comes from the table definition. The home
     * queries sort on it, highest first.
     */
    public static String INSERT_HOME_SQL = "INSERT INTO home (user_id, homesession_id, homesession, homesession_type, is_read, is_delete) values (?, ?, ?, ?, ?, ?)";
    public static String SELECT_HOME_SQL = "SELECT * FROM home order by id desc";
    public static String SELECT_HOME_WITH_TYPE_SQL = "SELECT * FROM home where homesession_type = ? order by id desc ";
    public static String SELECT_HOME_WITH_TYPE_USER_SQL = "SELECT * FROM home where homesession_type = ? and user_id = ? order by id desc ";
    /**
     * is_read is a bind value, so the caller chooses which read state to list within the given
     * type.
     */
    public static String SELECT_HOME_NO_READ_SQL = "SELECT * FROM home where homesession_type = ? and is_read = ? order by id desc ";
    public static String SELECT_HOME_NO_READ_USER_SQL = "SELECT * FROM home where homesession_type = ? and user_id = ? and is_read = ? order by id desc ";
    /**
     * A home row is identified by homesession_id together with homesession_type, so the same id
     * under two types gives two separate rows.
     */
    public static String SELECT_HOME_WITH_ID_TYPE_SQL = "SELECT * FROM home where homesession_id = ? and homesession_type = ? order by id desc ";
    public static String DELETE_HOME_WITH_ID_TYPE_SQL = "DELETE FROM home where homesession_id = ? and homesession_type = ?";
    public static String DELETE_HOMES_SQL = "DELETE FROM home";
    /**
     * Changes only the read flag of the row matching the id and type pair. UPDATE_HOME_SQL below
     * also replaces the stored homesession value.
     */
    public static String UPDATE_HOME_ISREAD_SQL = "UPDATE home set is_read = ?  where homesession_id = ? and homesession_type = ? ";
    public static String UPDATE_HOME_SQL = "UPDATE home set homesession = ?, is_read = ?  where homesession_id = ? and homesession_type = ? ";

    //Home数据表 记录服务器Home栏数据及未读状态
    public static class Homesession {
        /**
         * ID is read from query results only, since INSERT_HOME_SQL does not set it.
         */
        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String HOMESESSION_ID = "homesession_id";
        public static final String HOMESESSION = "homesession";
        public static final String HOMESESSION_TYPE = "homesession_type";
        public static final String IS_READ = "is_read";
        public static final String IS_DELETE = "is_delete";
    }

    //问卷表
    public static String INSERT_QUESTION_SQL = "INSERT INTO question (question_id, question, knowdoctor) values (?, ?, ?)";
    public static String SELECT_QUESTION_SQL = "SELECT * FROM question";
    public static String DELETE_QUESTIONS_SQL = "DELETE FROM question";

    public static class Question {
        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION = "question";
        public static final String KNOW_DOCTOR = "knowdoctor";
    }

    //问卷答案表
    public static String INSERT_QUESTION_DETAIL_SQL = "INSERT INTO question_detail (question_id, question_detail, question_answer) values (?, ?, ?)";
    /**
     * Returns the detail rows for one question_id, which links question_detail to the question
     * table.
     */
    public static String SELECT_QUESTION_DETAIL_SQL = "SELECT * FROM question_detail where question_id = ?";
    public static String DELETE_QUESTION_DETAIL_SQL = "DELETE FROM question_detail";

    public static class QuestionDetail {
        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION_DETAIL = "question_detail";
        public static final String QUESTION_ANSWER = "question_answer";
    }

    //我的问卷，记录我问卷
    public static String INSERT_MYQUESTION_SQL = "INSERT INTO my_question (question_id, question) values (?, ?)";
    public static String SELECT_MYQUESTION_SQL = "SELECT * FROM my_question";
    public static String DELETE_MYQUESTION_SQL = "DELETE FROM my_question";
    public static class MyQuestion {
        public static final String QUESTION_ID = "question_id";
        /**
         * The constant is named QUESTION_DETAIL, but its value is the column "question".
         */
        public static final String QUESTION_DETAIL = "question";
    }

    //我的问诊
    public static String INSERT_MYCONSULT = "INSERT INTO my_consult (user_id, singleconsult) values (?, ?)";
    public static String SELECT_MYCONSULT = "SELECT * FROM my_consult where user_id = ?";
    public static String DELETE_MYCONSULT = "DELETE FROM my_consult where user_id = ?";

    public static class MyConsult {
        public static final String USER_ID = "user_id";
        public static final String MYCONSULT = "singleconsult";
    }

    //我的聊天记录
    public static String INSERT_MYCHATRECORD = "INSERT INTO my_chatrecord (user_id, order_id, msg_id, touser, msgrecord) values (?, ?, ?, ?, ?)";
    /**
     * Chat records are looked up by user_id and msg_id together. SELECT_MYCHATRECORD_WITH_ORDERID
     * also matches order_id.
     */
    public static String SELECT_MYCHATRECORD = "SELECT * FROM my_chatrecord where user_id = ? and msg_id = ?";
    public static String SELECT_MYCHATRECORD_WITH_ORDERID = "SELECT * FROM my_chatrecord where user_id = ? and msg_id = ? and order_id = ?";
    public static String DELETE_MYCHATRECORD = "DELETE FROM my_chatrecord where user_id = ? and msg_id = ?";

    //我的聊天列表
    public static class MyChatRecord {
        public static final String USER_ID = "user_id";
        public static final String ORDER_ID = "order_id";
        public static final String MSG_ID = "msg_id";
        public static final String TOUSER = "touser";
        public static final String MSGRECORD = "msgrecord";
    }

    //我的问诊订单列表
    public static String INSERT_MYCONSULT_ORDER_SQL = "INSERT INTO my_consult_order (user_id, consult_order) values (?, ?)";
    public static String SELECT_MYCONSULT_ORDER_SQL = "SELECT * FROM my_consult_order where user_id = ?";
    public static String DELETE_MYCONSULT_ORDER_SQL = "DELETE FROM my_consult_order where user_id = ?";

    public static class MyConsultOrder {
        public static final String USER_ID = "user_id";
        public static final String MYCONSULT_ORDER = "consult_order";
    }

    //科室
    public static String INSERT_DEPARTMENT_SQL = "INSERT INTO department (department) values (?)";
    public static String SELECT_DEPARTMENT_SQL = "SELECT * FROM department";
    public static String DELETE_DEPARTMENT_SQL = "DELETE FROM department";

    public static class Department {
        /**
         * ID is not set by INSERT_DEPARTMENT_SQL, so its value comes from the table definition.
         */
        public static final String ID = "id";
        public static final String DEPARTMENT = "department";
    }

    //Home Banner
    public static String INSERT_HOME_BANNER_SQL = "INSERT INTO home_banner (banner_id, home_banner) values (?, ?)";
    public static String SELECT_HOME_BANNER_SQL = "SELECT * FROM home_banner";
    /**
     * Finds one banner by banner_id. SELECT_HOME_BANNER_SQL returns all stored banners.
     */
    public static String SELECT_HOME_BANNER_WITH_ID_SQL = "SELECT * FROM home_banner where banner_id = ?";
    public static String DELETE_HOME_BANNER_SQL = "DELETE FROM home_banner";

    public static class HomeBanner {
        public static final String BANNER_ID = "banner_id";
        public static final String HOME_BANNER = "home_banner";
    }

    /**
     * Writes only parent_department, so any other baike_illness columns take their table defaults.
     */
    public static String INSERT_BAIKE_ILLNESS_SQL = "INSERT INTO baike_illness (parent_department) values (?)";
    public static String SELECT_BAIKE_ILLNESS_SQL = "SELECT * FROM baike_illness";
    public static String DELETE_BAIKE_ILLNESS_SQL = "DELETE FROM baike_illness";

    public static class BaikeIllness {
        public static final String PARENT_DEPARTMENT = "parent_department";
    }

    //News
    public static String INSERT_NEWS_ILLNESS_SQL = "INSERT INTO news (date, newsbyday) values (?, ?)";
    /**
     * The news table holds a date column and a newsbyday value per row.
     */
    public static String SELECT_NEWS_ILLNESS_SQL = "SELECT * FROM news";
    public static String DELETE_NEWS_ILLNESS_SQL = "DELETE FROM news";

    /**
     * Only the helper is created here. Each operation below asks it for the writable database when
     * it runs.
     */
    public SQLOperateImpl(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }
    /**
     *
     * getCount(用于计算表内条目数)
     */
    public int getCount(String tableName) {
        // The count is aliased as id, so the column lookup below reads it by that name. count(1)
        // always yields exactly one row, so an empty table returns 0. tableName is joined into the
        // SQL text, so it must be an exact table name.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();   //获取数据库对象
        //查询获得游标
        String sql = "SELECT count(1) as id FROM " + tableName + " ";
        Cursor cur = db.rawQuery(sql, null);

        // The cursor starts before the first row, so it must be moved before getInt can read the
        // count.
        cur.moveToNext();
        int count = cur.getInt(cur.getColumnIndex("id"));
        cur.close();
        return count;
    }

    /**
     *
     * update(执行更新数据)
     */
    public void update(String updateSql, Object[] objects) {
        // Returns nothing. On an SQLException the transaction is ended without being marked
        // successful, so the change is rolled back and only the log shows the failure.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();   //获取数据库对象
        try {
            db.beginTransaction();  //开始事务
            //执行SQL语句
            db.execSQL(updateSql, objects);

            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
            db.endTransaction();    //处理完成
            LogUtils.d("数据已更新成功");
        } catch (SQLException e) {
            e.printStackTrace();
            db.endTransaction();    //处理完成
            LogUtils.d("数据更新失败");
        }
    }

    /**
     *
     * select(执行查询数据)
     */
    public Cursor select(String selectSql, String[] strings) {
        // The cursor is returned open. The caller must read it and close it. Pass null for strings
        // when the SQL has no placeholders.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();   //获取数据库对象
        //查询获得游标
        return db.rawQuery(selectSql, strings);
    }

    /**
     *
     * insert(执行插入数据)
     */
    public void insert(String insertSql, Object[] objects) {
        // Same transaction pattern as update: it commits only when execSQL succeeds, and an
        // SQLException rolls back and logs.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();   //获取数据库对象
        try {
            db.beginTransaction();  //开始事务
            //执行SQL语句
            db.execSQL(insertSql, objects);

            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
            db.endTransaction();    //处理完成
            LogUtils.d("数据已添加成功");
        } catch (SQLException e) {
            e.printStackTrace();
            db.endTransaction();    //处理完成
            LogUtils.d("数据添加失败");
        }
    }

    /**
     *
     * delete（执行删除数据）
     */
    public void delete(String deleteSql, Object[] objects) {
        // With bind values the statement runs with them. A null array goes to the single-argument
        // overload, which runs the SQL without binding, as with DELETE_HOMES_SQL.
        if (objects != null) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();   //获取数据库对象
            try {
                db.beginTransaction();  //开始事务
                //执行SQL语句
                db.execSQL(deleteSql, objects);

                db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
                db.endTransaction();    //处理完成
                LogUtils.d("数据已清空成功");
            } catch (SQLException e) {
                e.printStackTrace();
                db.endTransaction();    //处理完成
                LogUtils.d("数据清空失败");
            }
        } else {
            delete(deleteSql);
        }
    }

    /**
     * Used for statements without placeholders. It commits in its own transaction, and an
     * SQLException rolls back and is only logged.
     */
    public void delete(String deleteSql) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();   //获取数据库对象
        try {
            db.beginTransaction();  //开始事务

            db.execSQL(deleteSql);

            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
            db.endTransaction();    //处理完成
            LogUtils.d("数据已清空成功");
        } catch (SQLException e) {
            e.printStackTrace();
            db.endTransaction();    //处理完成
            LogUtils.d("数据清空失败");
        }
    }

    /**
     * Uses the database passed in, not databaseHelper, and opens no transaction of its own. Builds
     * a SingleIll with fixed sample values and Constants.CASE_ID as its id. Inserts it with
     * CASE_ID as both dossier_id and user_id, storing the serialized bytes in the dossier column.
     * An SQLException from execSQL reaches the caller.
     */
    public static void insertInfoSingleIll(SQLiteDatabase db) {
        HYDossier.SingleIll.Builder dossierBuilder = HYDossier.SingleIll.newBuilder();
        dossierBuilder.setId(Constants.CASE_ID);
        dossierBuilder.setStartDate("2000-08-08");
        dossierBuilder.setDepartment("骨科");
        dossierBuilder.setIllType("首诊");
        dossierBuilder.setHospital("北京大学附属医院");
        dossierBuilder.setDoctor("王立新");
        dossierBuilder.setDescription("打球伤了脚踝，已经有五六天了，现在走路没什么问题，但还是很肿。久站后脚踝部会有肿痛感。没去看医生，就用热水敷了和用药酒控了，但还是很肿");
        dossierBuilder.setEndDate("2001-09-09");
        dossierBuilder.setRealname("刘洋");
        dossierBuilder.setAge(22);
        dossierBuilder.setGender("男");
        dossierBuilder.setIllness("脚踝扭伤，久站痛感会越来越强烈");

        db.execSQL(SQLOperateImpl.INSERT_DOSSIER_SQL, new Object[]{Constants.CASE_ID, Constants.CASE_ID, dossierBuilder.build().toByteArray()});
    }

    /**
     * Builds one Drug, adds it to a SingleTreatment, and stores the serialized treatment with
     * CASE_ID as both treatment_id and dossier_id. This links it to the sample dossier from
     * insertInfoSingleIll: SELECT_TREATMENT_WHERE_ID_SQL bound to CASE_ID returns this row. An
     * SQLException from execSQL reaches the caller.
     */
    public static void insertInfoSingleTreatment(SQLiteDatabase db) {
        HYDossier.SingleTreatment.Builder treatmentBuilder = HYDossier.SingleTreatment.newBuilder();
        HYDossier.Drug.Builder drugBuilder = HYDossier.Drug.newBuilder();
        drugBuilder.setId(Constants.CASE_ID);
        drugBuilder.setImageUrl("");
        drugBuilder.setName("云南白药");
        drugBuilder.setPrice("30");
        drugBuilder.setAmount("1");
        drugBuilder.setDescription("云南白药为世人所知得多是止血的功效，由于它含有多种活性成分，药理作用复杂，除止血之外还有多种用途。");
        drugBuilder.setUrl("");

        treatmentBuilder.setId(Constants.CASE_ID);
        treatmentBuilder.setDescription("打球伤了脚踝，已经有五六天了，现在走路没什么问题，但还是很肿。久站后脚踝部会有肿痛感。没去看医生，就用热水敷了和用药酒控了，但还是很肿");
        treatmentBuilder.setDepartment("骨科");
        treatmentBuilder.setImages("");
        treatmentBuilder.setIllType("首诊");
        treatmentBuilder.setHospital("北京大学附属医院");
        treatmentBuilder.setDoctor("王立新");
        treatmentBuilder.setBeginDate("2000-08-08");
        // The drug message is built here, before the treatment is built, so the treatment's drug
        // list holds exactly this one drug.
        treatmentBuilder.addDrugList(drugBuilder.build());

        db.execSQL(SQLOperateImpl.INSERT_TREATMENT_SQL, new Object[]{Constants.CASE_ID, Constants.CASE_ID, treatmentBuilder.build().toByteArray()});
    }

}
