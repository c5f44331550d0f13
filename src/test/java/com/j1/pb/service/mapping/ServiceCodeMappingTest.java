package com.j1.pb.service.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.GeneratedMessage;

import org.junit.Test;

public class ServiceCodeMappingTest {

	/** Every class name the mapping holds is a message of the schema, and maps back to its code. */
	@Test
	public void everyMappedClassLoadsAndMapsBack() throws Exception {
		int mapped = 0;
		for (int code = 0; code < 10000; code++) {
			String model = ServiceCodeMapping.getModelByCode(code);
			if (model == null) {
				continue;
			}
			mapped++;
			assertTrue(model, GeneratedMessage.class.isAssignableFrom(Class.forName(model)));
			assertEquals(model, Integer.valueOf(code), ServiceCodeMapping.getCodeByModel(model));
		}
		assertEquals(88, mapped);
	}
}
