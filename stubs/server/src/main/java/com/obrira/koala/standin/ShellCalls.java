/*
 * Stand-in for the school's server: the calls of the application shell (login, forgotten password,
 * role choice, main board menus and reminders, profile, password, feedback, version).
 */
package com.obrira.koala.standin;

import com.obrira.koala.DataFileDir;
import com.obrira.koala.entity.AppMenus;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.RoleEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import retrofit.mime.TypedFile;

/**
 * Methods mirror HttpService (same name, parameter types and return type).
 */
class ShellCalls {

	private final Store store;

	private final Random random = new Random();

	ShellCalls(Store store) {
		this.store = store;
	}

	/**
	 * A stored user whose stored password matches, with the school roles granted to it.
	 */
	public ExecuteResult<User> login(String userName, String password) {
		User user = store.user(userName);
		if (user == null || !store.passwords.get(userName).equals(password)) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		return new ExecuteResult<>(ResultCode.SUCCESS, user);
	}

	public ExecuteResult<User> findUserByUserName(String userName) {
		User user = store.user(userName);
		return user == null ? new ExecuteResult<>(ResultCode.FAIL) : new ExecuteResult<>(ResultCode.SUCCESS, user);
	}

	/**
	 * There is no SMS: the code is printed on the server's console and returned, and the client
	 * compares what the user types with it.
	 */
	public String getVerificationCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		System.out.println("Verification code for " + phone + ": " + code);
		return code;
	}

	public Boolean appUpdateUserPassword(String userName, String password) {
		if (store.user(userName) == null) {
			return false;
		}
		store.passwords.put(userName, password);
		return true;
	}

	/**
	 * "2" when the old password is wrong, else "1" after the change.
	 */
	public String updateUserPasswordZX(String username, String oldpassword, String newpassword) {
		if (!oldpassword.equals(store.passwords.get(username))) {
			return "2";
		}
		store.passwords.put(username, newpassword);
		return "1";
	}

	/**
	 * Takes the fields that the profile edits; the others (sex, roles) stay as stored.
	 */
	public ExecuteResult<User> updateUser(User user) {
		User stored = store.user(user.getUserId());
		if (stored == null) {
			return new ExecuteResult<>(ResultCode.FAIL);
		}
		stored.setUserName(user.getUserName());
		stored.setRealName(user.getRealName());
		stored.setContact(user.getContact());
		stored.setEmail(user.getEmail());
		stored.setAddress(user.getAddress());
		stored.setProfessional(user.getProfessional());
		stored.setDegree(user.getDegree());
		return new ExecuteResult<>(ResultCode.SUCCESS, stored);
	}

	/**
	 * Kept as data/user/{userId}/face.jpg, where the profile loads it from.
	 */
	public ExecuteResult changeUserFace(int userId, TypedFile file) throws IOException {
		store.files.put(DataFileDir.getUserFaceDir(userId) + "face.jpg", Files.readAllBytes(file.file().toPath()));
		return new ExecuteResult<>(ResultCode.SUCCESS);
	}

	public ExecuteResult<Boolean> saveFeedBackChargeImage0(int userId, int schoolId, String remark) throws IOException {
		return feedback(userId, schoolId, remark);
	}

	public ExecuteResult<Boolean> saveFeedBackChargeImage1(int userId, int schoolId, String remark, TypedFile file) throws IOException {
		return feedback(userId, schoolId, remark, file);
	}

	public ExecuteResult<Boolean> saveFeedBackChargeImage2(int userId, int schoolId, String remark, TypedFile file1, TypedFile file2) throws IOException {
		return feedback(userId, schoolId, remark, file1, file2);
	}

	public ExecuteResult<Boolean> saveFeedBackChargeImage3(int userId, int schoolId, String remark, TypedFile file1, TypedFile file2, TypedFile file3) throws IOException {
		return feedback(userId, schoolId, remark, file1, file2, file3);
	}

	/**
	 * Images are kept as data/feedback/{feedbackId}_{n}.jpg.
	 */
	private ExecuteResult<Boolean> feedback(int userId, int schoolId, String remark, TypedFile... files) throws IOException {
		int feedbackId = store.nextId();
		List<String> images = new ArrayList<>();
		for (TypedFile file : files) {
			String path = "data/feedback/" + feedbackId + "_" + (images.size() + 1) + ".jpg";
			store.files.put(path, Files.readAllBytes(file.file().toPath()));
			images.add(path);
		}
		store.feedbacks.add(new Store.Feedback(feedbackId, userId, schoolId, remark, images));
		return new ExecuteResult<>(ResultCode.SUCCESS, true);
	}

	/**
	 * The role's top menus, each with its pages (menuUrl: the page's FXML).
	 */
	public List<AppMenus> getMenus(int roleId) {
		return store.roleMenus.get(roleId).stream().map(store.menus::get).toList();
	}

	public VersionInfo getNewVersionPost(VersionInfo versionInfo) {
		return store.versionInfo;
	}

	/**
	 * The user's teacher record when logging in with the teacher role, else null.
	 */
	public Teacher getTeacherByUserIdAndSchoolId(int userId, int schoolId, int roleId) {
		if (roleId != Integer.parseInt(RoleEnum.TEACHER.getKey())) {
			return null;
		}
		return store.teachers.stream().filter(t -> t.getUserId() == userId).findFirst().orElse(null);
	}

	/**
	 * For the teacher's classes: courseNum, the lessons held, not yet reviewed, that the teacher has
	 * not confirmed (待审核, the rows of the page 课时待审核 opens); studentClass, the students whose
	 * course is about to end.
	 */
	public Map<String, Object> findMessageByTeacherId(int schoolId, int teacherId, int hourCount) {
		Map<String, Object> message = new HashMap<>();
		Date now = new Date();
		message.put("courseNum", store.studentCourses.stream()
				.filter(sc -> sc.getSchoolId() == schoolId && sc.getTeacherId() == teacherId
						&& !sc.isConfirmed() && !sc.isValid() && sc.getEndTime().before(now))
				.count());
		message.put("studentClass", endingStudentClasses(schoolId, hourCount,
				tc -> tc.getTeacher() != null && tc.getTeacher().getTeacherId() == teacherId));
		return message;
	}

	/**
	 * For the whole school: courseNum, the lessons that teachers confirmed and that await review
	 * (待复核, confirmed but not yet valid: the rows of the page 课时待复核 opens, under its course
	 * kinds); studentClass, the students whose course is about to end;
	 * studentCount, the reported students whose balance is used up (余额不足).
	 */
	public Map<String, Object> findMessageBySchoolId(int schoolId, int hourCount) {
		Map<String, Object> message = new HashMap<>();
		message.put("courseNum", store.studentCourses.stream()
				.filter(sc -> sc.getSchoolId() == schoolId && sc.isConfirmed() && !sc.isValid())
				.count());
		message.put("studentClass", endingStudentClasses(schoolId, hourCount, tc -> true));
		message.put("studentCount", store.students.stream()
				.filter(s -> s.getSchool().getSchoolId() == schoolId && s.getIsReport()
						&& s.getStudentWallet() != null && s.getStudentWallet().getBalance() <= 0)
				.count());
		return message;
	}

	/**
	 * Student classes still attended (enabled 1), billed by the hour, in a class of the school that
	 * the filter takes, with hourCount or fewer of the bought hours left.
	 */
	private List<StudentClass> endingStudentClasses(int schoolId, int hourCount, Predicate<TeachClass> classFilter) {
		List<StudentClass> ending = new ArrayList<>();
		for (StudentClass sc : store.studentClasses) {
			TeachClass teachClass = store.teachClass(sc.getClassId());
			if (teachClass != null && teachClass.getSchool().getSchoolId() == schoolId && classFilter.test(teachClass)
					&& sc.getEnabled() == 1 && sc.getCourseType() == CourseType.HOUR
					&& sc.getBugHour() - sc.getConsumeHour() <= hourCount) {
				ending.add(sc);
			}
		}
		return ending;
	}
}
