/*
 * Identifies a push listener by the service code its message class maps to; equality is by
 * instance.
 */
package com.j1.wireless.sender;

import com.j1.pb.service.mapping.ServiceCodeMapping;

/** 推送监听: 推送的pb类及其serviceCode */
public class HYReceiveResultModel {

	public int serviceCode;

	public HYReceiveResultModel(Class<?> model) {
		serviceCode = ServiceCodeMapping.getCodeByModel(model.getName());
	}
}
