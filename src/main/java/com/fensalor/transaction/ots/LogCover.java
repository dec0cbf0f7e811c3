package com.fensalor.transaction.ots;

/**
 * logs/tx/cover文件布局
 * offset	size	描述
 * 0		8		第一条逻辑日志记录的LSN
 * 8		8		最后一条逻辑日志记录的LSN
 * 16		4		最后一条逻辑日志记录的长度
 * 
 * 每个日志记录末尾保存的LSN用以验证逻辑日志记录是否完整无误。
 * 如果该LSN与头上保存的LSN或者文件偏移不相符，则判定该记录无效。
 * 
 * cover中当丢弃老日志记录时会更新第一条逻辑日志记录的LSN。
 */
public class LogCover {
}
