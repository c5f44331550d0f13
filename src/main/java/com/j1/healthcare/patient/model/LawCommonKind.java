/*
 * Fixed Chinese text tables for legal topics, held as static arrays: category labels, and one
 * summary line per category.
 */
package com.j1.healthcare.patient.model;

public class LawCommonKind
{
	/**
	 * Has 12 entries: an extra "全部" first, then the categories, so index i here matches index i-1
	 * in LAWC_KIND_CONTENT.
	 */
	public static final String[] LAWC_KIND = new String[] { "全部", "婚姻家庭", "劳动纠纷", "遗嘱继承", "房产纠纷",
			"消费维权", "交通事故", "医疗事故", "合同纠纷", "债券债务", "侵权纠纷", "其他" };

	public static final String[] LAWC_KIND_CONTENT = new String[] { "婚姻家庭", "劳动纠纷",
			"遗嘱继承", "房产纠纷", "消费维权", "交通事故", "医疗事故", "合同纠纷", "债权债务", "侵权纠纷",
			"其他" };
	
	/**
	 * Has 11 entries, the same count as LAWC_KIND_CONTENT, so a summary is looked up by the same
	 * index as its label there.
	 */
	public static final String[] LAWC_SUMMARY = new String[] {
			"结婚年龄、结婚手续、婚姻效力、离婚方式、共同财产、孩子抚养权、离婚过错赔偿",
			"经济补偿金、赔偿金、试用期、合同期、最低工资、社保、工商时效、劳动仲裁",
			"法定继承人、遗嘱方式、无效遗嘱、遗赠等", "登记为准、购房税费、收房注意事项等",
			"维权途径、赔偿标准、三包政策", "责任认定、程序期限、赔偿标准", "维权途径、鉴定程序、赔偿标准",
			"合同效力、违约责任、相关抗辩权", "诉讼时效、民家借贷规定、利息计算等",
			"维权途径、人损诉讼时效、相邻权等", "刑事基础知识、诉讼程序、法援、警讯提示" };
}
