/*
 * Mutable holder for one purchase record row: service time, start month and hour, type, end month
 * and money. All six are Strings, so no date or amount checking happens here. Each getter returns
 * whatever its setter last stored, or null if it was never set.
 */
package com.kk.modmodo.teacher.bean;

public class StudentBuyRecordItem {

	private String serviceTime;
	private String startMonth;
	private String startHour;
	private String type;
	private String endMonth;
	private String money;
	public String getServiceTime() {
		return serviceTime;
	}
	public void setServiceTime(String serviceTime) {
		this.serviceTime = serviceTime;
	}
	public String getStartMonth() {
		return startMonth;
	}
	public void setStartMonth(String startMonth) {
		this.startMonth = startMonth;
	}
	public String getStartHour() {
		return startHour;
	}
	public void setStartHour(String startHour) {
		this.startHour = startHour;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getEndMonth() {
		return endMonth;
	}
	public void setEndMonth(String endMonth) {
		this.endMonth = endMonth;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	
	
}
