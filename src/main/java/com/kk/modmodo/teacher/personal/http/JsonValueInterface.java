package com.kk.modmodo.teacher.personal.http;

/**
 * 具备获取有效Json Value特性的标记接口
 */
public interface JsonValueInterface {
	/**
	 * 获取经过转义处理的有效Json Value
	 */
	public byte[] getEscapedJsonValue();
}
