package com.j1.healthcare.patient.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j1.healthcare.patient.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The province and city database of the doctor filter. On first use it is built from res/raw/area,
 * one province a line: "province:city,city,...". Provinces are numbered from 1 in file order.
 */
public class CityDBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "area.db";

	private Context context;
	private SQLiteDatabase database;

	public CityDBOpenHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE province (id INTEGER PRIMARY KEY, name VARCHAR)");
		db.execSQL("CREATE TABLE city (id INTEGER PRIMARY KEY AUTOINCREMENT, provinceId INTEGER, name VARCHAR)");
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.area), StandardCharsets.UTF_8));
		try {
			int provinceId = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split(":");
				if (parts.length != 2) {
					continue;
				}
				provinceId++;
				db.execSQL("INSERT INTO province (id, name) VALUES (?, ?)", new Object[]{provinceId, parts[0]});
				for (String city : parts[1].split(",")) {
					db.execSQL("INSERT INTO city (provinceId, name) VALUES (?, ?)", new Object[]{provinceId, city});
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Opens a handle for one query; the caller closes it.
	 */
	public void openDatabase() {
		database = getReadableDatabase();
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
