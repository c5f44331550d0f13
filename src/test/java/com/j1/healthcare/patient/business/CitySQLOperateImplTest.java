package com.j1.healthcare.patient.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CitySQLOperateImplTest {

	/**
	 * The doctor filter's provinces come after "全部", and a province's id gives its cities; the
	 * data is read from res/raw/area on first use, and again on the next query.
	 */
	@Test
	public void provincesAndTheirCitiesComeFromTheAreaData() {
		CitySQLOperateImpl impl = new CitySQLOperateImpl(RuntimeEnvironment.getApplication());
		List<HashMap<String, Object>> provinces = impl.selectProvince();
		assertEquals("全部", provinces.get(0).get("name"));
		HashMap<String, Object> guangdong = null;
		for (HashMap<String, Object> province : provinces) {
			if ("广东".equals(province.get("name"))) {
				guangdong = province;
			}
		}
		assertTrue(impl.selectCity(String.valueOf(guangdong.get("id"))).contains("广州"));
		assertEquals(provinces.size(), impl.selectProvince().size());
	}
}
