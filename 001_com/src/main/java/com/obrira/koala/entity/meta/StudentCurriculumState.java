package com.obrira.koala.entity.meta;

/**
 * Constants carry no data, so only their names and declaration order tell them apart.
 */
public enum StudentCurriculumState {
    LEAVE, //请假
    NORMAL,   //正常
    JOIN_NORMAL,//转入学生消课
    BUKE_NORMAL,
    CONSUME_NORMAL,
    DELAY_NORMAL,
	DELAY_LEAVE,
	BULU_NORMAL,
	DELETE, //删除
	PENDING //待定状态
}
