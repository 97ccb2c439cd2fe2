/*
 * One row of the history report list: a type 1 row uses name as the date-range title, and other
 * rows use scoreMap to group UserInfo students under an integer rating key.
 */
package com.kk.modmodo.teacher.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 历史报告: type为1时是日期段的标题行, 否则按评分(1优 2良 3中 4及格 5较差)分组的学生。
 */
public class HistoryReportItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private String name;
	/**
	 * Map.get returns null for a rating with no entry, so callers reading one group must handle a
	 * missing list.
	 */
	private Map<Integer, List<UserInfo>> scoreMap;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<Integer, List<UserInfo>> getScoreMap() {
		return scoreMap;
	}

	public void setScoreMap(Map<Integer, List<UserInfo>> scoreMap) {
		this.scoreMap = scoreMap;
	}
}
