/*
 * Holds a string key and value with an integer level, set once by the constructor and afterwards
 * only read through getters.
 */
package cn.m4399.operate.model;

public class LevelEntry {

	private String key;
	private String value;
	private int level;

	public LevelEntry(String key, String value, int level) {
		super();
		this.key = key;
		this.value = value;
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public int getLevel() {
		return level;
	}
}
