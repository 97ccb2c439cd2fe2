/*
 * Serializable record of one wallet entry. It holds the amount in fen, a type, a flag for the
 * source of the money, a result code, and the date and time as text.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;

/**
 * 钱包的一条收支记录, 金额以分为单位。
 */
public class Bill implements Serializable {

	/**
	 * A fixed version keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Example: 1250 is 12.50 yuan. Whole fen as an int avoid fractional rounding.
	 */
	private int amount; // 分
	private int type; // 1: 收入
	private int flag; // 1工资 2优秀作业奖励 3赞赏
	private int result;
	private String date;
	private String time;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
