package me.solrelor.base;

/**
 * 文本解析类
 */
public abstract class BaseParser {
	/**
	 * 解析抽象方法
	 */
	public abstract Object parse(String data);
}
