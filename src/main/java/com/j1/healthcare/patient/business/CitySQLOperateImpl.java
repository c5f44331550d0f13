/*
 * Reads province and city names from the city database for province and city pickers. Each query
 * opens the database through CityDBOpenHelper, keeps the handle in the shared db field, and closes
 * it in a finally block. Province lists always start with an entry whose id is 0 and whose name is
 * "全部". selectCity treats the province id "0" as that entry and answers it without a query.
 */
package com.j1.healthcare.patient.business;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j1.healthcare.patient.utils.CityDBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CitySQLOperateImpl {

    /**
     * Set at the start of each query and cleared in its finally block, so the handle lasts only
     * for one call.
     */
    private SQLiteDatabase db;

    private static final String SELECT_PROVINCE_SQL = "SELECT * FROM province";

    private static final String SELECT_CITY_SQL = "SELECT * FROM city WHERE provinceId =?";

    private CityDBOpenHelper cityDBOpenHelper;

    public CitySQLOperateImpl(Context context) {
        cityDBOpenHelper = new CityDBOpenHelper(context);
    }

    public List<HashMap<String, Object>> selectProvince() {
        List<HashMap<String, Object>> list = null;
        Cursor cur = null;
        try {
            cityDBOpenHelper.openDatabase();
            db = cityDBOpenHelper.getDatabase();

            cur = db.rawQuery(SELECT_PROVINCE_SQL, null);

            list = new ArrayList<HashMap<String, Object>>();

            // The id 0 entry goes first, ahead of the table rows. With two province rows the list
            // has three entries and index 0 is the "全部" entry.
            HashMap<String, Object> province = new HashMap<String, Object>();
            province.put("id", 0);
            province.put("name", "全部");
            list.add(province);

            while (cur.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", cur.getInt(cur.getColumnIndex("id")));
                map.put("name", cur.getString(cur.getColumnIndex("name")));
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    public List<String> selectCity(String provinceId) {
        List<String> list = null;
        // "0" is the id of the "全部" entry from selectProvince. Choosing it gives a single "全部"
        // city, and the database is not opened.
        if ("0".equals(provinceId)) {
            list = new ArrayList<String>();
            list.add("全部");
        } else {
            Cursor cur = null;
            try {
                cityDBOpenHelper.openDatabase();
                db = cityDBOpenHelper.getDatabase();
                cur = db.rawQuery(SELECT_CITY_SQL, new String[]{provinceId});
                list = new ArrayList<String>();

                while (cur.moveToNext()) {
                    list.add(cur.getString(cur.getColumnIndex("name")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                    db = null;
                }
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return list;
    }

}
