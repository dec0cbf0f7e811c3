package com.fensalor.util.serializers;

/**
 * 需要清理的资源对象，建议序列化对象实现该接口，用于在序列化到磁盘时，
 * 释放对象内部的资源
 */
public interface Cleanable {

	/**
	 * 执行资源清理工作
	 */
	void clean();
}
