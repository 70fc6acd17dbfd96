/*
 * Stand-in for the school's server: the calls of the classroom and basic-information screens.
 */
package com.obrira.koala.standin;

import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.BasicInfo;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

/**
 * Methods mirror HttpService (same name, parameter types and return type).
 */
class ClassroomCalls {

	private final Store store;

	ClassroomCalls(Store store) {
		this.store = store;
	}

	public PageResult<Classroom> pagedClassrooms(PageRequest request) {
		return Paging.page(request, store.classrooms);
	}

	/**
	 * Fails when the school already has a classroom of that name.
	 */
	public ExecuteResult<Classroom> addClassroom(Classroom classroom) {
		if (nameTaken(classroom)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		classroom.setRoomId(store.nextId());
		store.classrooms.add(classroom);
		return new ExecuteResult<>(ResultCode.SUCCESS, classroom);
	}

	/**
	 * Fails when another classroom of the school has that name.
	 */
	public ExecuteResult<Classroom> updateClassroom(Classroom classroom) {
		Classroom stored = store.classroom(classroom.getRoomId());
		if (stored == null || nameTaken(classroom)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		String before = stored.getRoomName();
		stored.setRoomName(classroom.getRoomName());
		stored.setSeatAmount(classroom.getSeatAmount());
		stored.setAddress(classroom.getAddress());
		stored.setEnabled(classroom.isEnabled());
		stored.setRemark(classroom.getRemark());
		// the lessons in the room, the students' rows of them and the make-up requests (which hold
		// the room by name) show its name as it is now
		store.applyAgainClasses.stream().filter(a -> before.equals(a.getRoomName())).forEach(a -> a.setRoomName(stored.getRoomName()));
		store.curriculums.stream().filter(c -> c.getRoomId() == stored.getRoomId()).forEach(c -> c.setRoomName(stored.getRoomName()));
		store.studentCourses.stream().filter(sc -> sc.getRoomId() == stored.getRoomId()).forEach(sc -> sc.setRoomName(stored.getRoomName()));
		for (MonthCurriculum m : store.monthCurriculums) {
			String[] ids = m.getRoomId().split("、");
			String[] names = m.getRoomName().split("、");
			for (int i = 0; i < ids.length && i < names.length; i++) {
				if (ids[i].equals(String.valueOf(stored.getRoomId()))) {
					names[i] = stored.getRoomName();
				}
			}
			m.setRoomName(String.join("、", names));
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * Fails while a teaching class is held in the room (在使用中); result: the removed room's id.
	 */
	public ExecuteResult<Integer> removeClassroomById(int roomId) {
		if (store.teachClasses.stream().anyMatch(tc -> tc.getClassroom() != null && tc.getClassroom().getRoomId() == roomId)
				|| !store.classrooms.removeIf(c -> c.getRoomId() == roomId)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, roomId);
	}

	public PageResult<BasicInfo> pagedBasicinfo(PageRequest request) {
		return Paging.page(request, store.basicInfos);
	}

	/**
	 * Changes the number (num) of the school's setting; name and line stay as stored.
	 */
	public ExecuteResult<BasicInfo> updateBasicInfo(BasicInfo basicInfo) {
		BasicInfo stored = store.basicInfos.stream().filter(b -> b.getBasicId() == basicInfo.getBasicId()
				&& b.getSchool().getSchoolId() == basicInfo.getSchool().getSchoolId()).findFirst().orElse(null);
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setNum(basicInfo.getNum());
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	private boolean nameTaken(Classroom classroom) {
		return store.classrooms.stream().anyMatch(c -> c.getRoomId() != classroom.getRoomId()
				&& c.getSchool().getSchoolId() == classroom.getSchool().getSchoolId()
				&& c.getRoomName().equals(classroom.getRoomName()));
	}
}
