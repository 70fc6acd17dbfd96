/*
 * Declares the client's remote calls to the server as a Retrofit 1 interface. A RestAdapter turns
 * it into a proxy, and each call builds one HTTP request, runs it synchronously and converts the
 * response body into the declared return type. Arguments reach the server by one of four routes:
 * @Query values appended to the URL, one @Body object serialized by the adapter's converter,
 * @Field pairs in a form-encoded body, or @Part files in a multipart body. The interface holds no
 * state, and its annotations impose no order between calls; callers must supply ids they obtained
 * earlier. A failed request surfaces as an exception thrown from the call, not as a returned
 * value.
 */
package com.obrira.koala.rest;

import com.obrira.core.page.ConsumePageResulet;
import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.entity.AppMenus;
import com.obrira.koala.entity.ApplyAgainClass;
import com.obrira.koala.entity.AttendenceNote;
import com.obrira.koala.entity.BasicInfo;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Coupon;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.DegreeInfo;
import com.obrira.koala.entity.DiTuiDJJ;
import com.obrira.koala.entity.Discount;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.EvaluationBlockInfo;
import com.obrira.koala.entity.EvaluationItemInfo;
import com.obrira.koala.entity.EvaluationReportInfo;
import com.obrira.koala.entity.FollowInfo;
import com.obrira.koala.entity.Formula;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.MonthTeacherSubject;
import com.obrira.koala.entity.NianJis;
import com.obrira.koala.entity.OperationRecord;
import com.obrira.koala.entity.OrderFromYjj;
import com.obrira.koala.entity.OrderInfoWd;
import com.obrira.koala.entity.OrderOfHuiYuanFromYjj;
import com.obrira.koala.entity.OverdraftRecord;
import com.obrira.koala.entity.RefundApplication;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentFeesFlow;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.StudentResult;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.StudyGrade;
import com.obrira.koala.entity.StudySection;
import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.TbApplication;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.VersionInfo;
import com.obrira.koala.entity.XueKes;
import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.rest.query.KoclaOrderQuery;
import com.obrira.koala.rest.query.StudentAccountQuery;
import com.obrira.koala.rest.query.TeachingQuery;
import com.obrira.koala.view.AuditionOrderView;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.view.RefundcountView;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.AuditionOrderVo;
import com.obrira.koala.vo.BatchCourse;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.ChargeInfoVo;
import com.obrira.koala.vo.ClassAttendence;
import com.obrira.koala.vo.ClassLeave;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.CourseCurriculumIncome;
import com.obrira.koala.vo.CourseTuition;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.CurriculumVo;
import com.obrira.koala.vo.DayClassVo;
import com.obrira.koala.vo.ErpVoucherInfo;
import com.obrira.koala.vo.IndexData;
import com.obrira.koala.vo.NewTuitionIncomesVo;
import com.obrira.koala.vo.RefundStudentHourVo;
import com.obrira.koala.vo.StudentAccount;
import com.obrira.koala.vo.StudentFollow;
import com.obrira.koala.vo.StudentLeave;
import com.obrira.koala.vo.TeacheClassVo;
import com.obrira.koala.vo.TeacherIndexData;
import com.obrira.koala.vo.TeacherQuery;
import com.obrira.koala.vo.TeacherRewardVo;
import com.obrira.koala.vo.TeacherSubjectVo;
import com.obrira.koala.vo.TeacherTeaching;
import com.obrira.koala.vo.TuitionCurriculumVo;
import com.obrira.koala.vo.TuitionVo;
import com.obrira.koala.vo.UserVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface HttpService {

    /**
     * courseId is a primitive int, so it is always sent, for example as courseId=0 when no course
     * is chosen; callers cannot leave it out.
     */
    @GET("/rest/getAllNianJis.do")
    List<NianJis> getAllNianJis(@Query("courseId") int courseId);

    /**
     * Takes no arguments, so the request is the bare path.
     */
    @GET("/rest/getAllStudyGrades.do")
    List<StudyGrade> getAllStudyGrades();

    /**
     * Same return type as getAllStudyGrades; the two calls differ only in the endpoint they hit.
     */
    @GET("/rest/getAllStudyGradesByEnabled.do")
    List<StudyGrade> getAllStudyGradesByEnabled();

    @GET("/rest/getAllXueKes.do")
    List<XueKes> getAllXueKes(@Query("courseId") int courseId);

    /**
     * This is a POST, yet applyId travels in the query string. The response is read as a map of
     * string keys whose values the converter must be able to parse as Date.
     */
    @POST("/rest/findStudentClassById.do")
    Map<String, Date> findStudentClassById(@Query("applyId") int applyId);

    /**
     * The map becomes the whole request body, so its keys become the body's property names. The
     * server decides which keys it needs; nothing here checks them. The path sits under the
     * orderInfoWd prefix shared with queryOrderInfoWdList.
     */
    @POST("/rest/orderInfoWd/updateStudentClassByWd.do")
    ExecuteResult<StudentClass> updateStudentClassByWd(@Body Map<String, Object> paramMap);

    /**
     * Paging and filter values travel inside the PageRequest body. The PageResult type must match
     * the shape the server returns, or conversion fails.
     */
    @POST("/rest/pagedStudents.do")
    PageResult<Student> pagedStudents(@Body PageRequest request);

    /**
     * Uses a TeacherQuery body in place of a PageRequest, so the paging and filter fields are
     * whatever that type carries.
     */
    @POST("/rest/pagedTeacherStudents.do")
    PageResult<Student> pagedTeacherStudents(@Body TeacherQuery teacherQuery);

    @POST("/rest/pagedStudentClasses.do")
    PageResult<StudentClass> pagedStudentClasses(@Body PageRequest request);

    @POST("/rest/pagedTuitions.do")
    PageResult<Tuition> pagedTuitions(@Body PageRequest request);

    @POST("/rest/pagedClassReport.do")
    PageResult<Tuition> pagedClassReport(@Body PageRequest request);

    /**
     * Takes a StudentAccountQuery body and reads the reply into a PageResult.
     */
    @POST("/rest/pagedStudentAccount.do")
    PageResult<StudentAccount> pagedStudentAccount(@Body StudentAccountQuery request);

    /**
     * A POST whose two inputs both go in the query string. A null studentName drops that parameter
     * from the URL, while an empty string sends studentName with no value.
     */
    @POST("/rest/getStudentAccountByName.do")
    List<StudentAccount> getStudentAccountByName(@Query("schoolId") int schoolId, @Query("studentName") String studentName);

    /**
     * Takes the same query body as pagedStudentAccount but reads the reply into
     * ConsumePageResulet. The two endpoints are not interchangeable even though both yield
     * StudentAccount rows.
     */
    @POST("/rest/pagedStudentWallet.do")
    ConsumePageResulet<StudentAccount> pagedStudentWallet(@Body StudentAccountQuery request);

    @POST("/rest/pagedClassrooms.do")
    PageResult<Classroom> pagedClassrooms(@Body PageRequest request);

    @POST("/rest/pagedBasicinfo.do")
    PageResult<BasicInfo> pagedBasicinfo(@Body PageRequest request);

    /**
     * The same view type serves as the filter body and as the row type of the returned page.
     */
    @POST("/rest/pageTeachClass.do")
    MybatisPage<TeacheClassVo> pageTeachClass(@Body TeacheClassVo teacheClassVo);


    /**
     * Mixes routes: the PageRequest is the body and schoolId is appended to the URL, so the server
     * reads them from different parts of the request.
     */
    @POST("/rest/pageAttendenceNote.do")
    PageResult<AttendenceNote> pageAttendenceNote(@Body PageRequest request, @Query("schoolId") int schoolId);

    @POST("/rest/pagedTeachingCourse.do")
    PageResult<TeacherTeaching> pagedTeachingCourse(@Body TeachingQuery request);

    @POST("/rest/pagedApplyAgainClass.do")
    PageResult<ApplyAgainClass> pagedApplyAgainClass(@Body TeachingQuery request);

    /**
     * Takes a free-form map body and returns a MybatisPage. pagedStudentCourse below takes a
     * PageRequest and returns a PageResult, so their request and response shapes differ.
     */
    @POST("/rest/pagedStudentCourse1.do")
    MybatisPage<StudentCourse> pagedStudentCourse1(@Body Map<String, Object> paramMap);


    @POST("/rest/pagedStudentCourse.do")
    PageResult<StudentCourse> pagedStudentCourse(@Body PageRequest request);


    /**
     * Each row is read as a map of strings, so numeric values reach the caller as text and must be
     * parsed there.
     */
    @POST("/rest/getStudentAttendenceTimes.do")
    List<Map<String, String>> getStudentAttendenceTimes(@Body Map<String, Object> paramMap);


    @POST("/rest/pagedStudentCourseForNormal.do")
    MybatisPage<StudentCourse> pagedStudentCourseForNormal(@Body Map<String, Object> paramMap);



    /**
     * The date bounds are plain strings. Their format is whatever the caller builds, and nothing
     * here checks or converts them. The StudentCourse body and the two dates arrive in different
     * parts of the request.
     */
    @POST("/rest/findChuQinInfo.do")
    Map<String, Integer> findChuQinInfo(@Body StudentCourse request, @Query("startDate") String startDate, @Query("endDate") String endDate);

    /**
     * Takes the same kind of lookup as findChuQinInfo, but packs its inputs into a single map body
     * rather than a body object plus query dates.
     */
    @POST("/rest/findChuQinInfo2.do")
    Map<String, Integer> findChuQinInfo2(@Body Map<String, Object> studentCourseMap);

    /**
     * The TeachingQuery body is the only input, and the reply is read as counts keyed by string.
     */
    @POST("/rest/teachingCourseChuQin.do")
    Map<String, Integer> teachingCourseChuQin(@Body TeachingQuery request);

    /**
     * The new class is the body, while schoolId and masterId go in the query. Both ids are
     * primitive ints and are always sent.
     */
    @POST("/rest/addTeachClass.do")
    ExecuteResult<ClassView> addTeachClass(@Body TeachClass teachClass, @Query("schoolId") int schoolId, @Query("masterId") int masterId);

    /**
     * Returns one UserVo, not a list.
     */
    @GET("/rest/getMasterByClassId.do")
    UserVo getMasterByClassId(@Query("classId") int classId);

    /**
     * Sends both the previous and the new master id in one request. If the same id is passed
     * twice, both parameters are still sent.
     */
    @POST("/rest/updateTeachClass2.do")
    ExecuteResult<ClassView> updateTeachClass2(@Body TeachClass teachClass, @Query("oldMasterId") int oldMasterId, @Query("newMasterId") int newMasterId);

    @POST("/rest/updateUser.do")
    ExecuteResult<User> updateUser(@Body User user);

    @POST("/rest/addClassroom.do")
    ExecuteResult<Classroom> addClassroom(@Body Classroom classroom);

    @FormUrlEncoded
    @POST("/rest/updateUserPasswordZX.do")
    String updateUserPasswordZX(@Field("username") String username, @Field("oldpassword") String oldpassword, @Field("newpassword") String newpassword);

    /**
     * The whole Student is serialized as the body.
     */
    @POST("/rest/addStudent.do")
    ExecuteResult<Student> addStudent(@Body Student student);

    /**
     * receivableFee is turned into text with String.valueOf, so 1200 is sent as
     * receivableFee=1200.0 and 99.5 as 99.5. The server must accept that decimal form.
     */
    @POST("/rest/addStudentClass.do")
    ExecuteResult<StudentClass> addStudentClass(@Body StudentClass studentClass,
                                                @Query("receivableFee") double receivableFee,
                                                @Query("inputName") String inputName);

    /**
     * Like addStudentClass, but also sends beginMoney and endMoney. All three amounts are
     * primitive doubles, so none can be omitted and an unset amount goes as 0.0.
     */
    @POST("/rest/addStudentDayClass.do")
    ExecuteResult<StudentClass> addStudentDayClass(@Body StudentClass studentClass,
                                                   @Query("receivableFee") double receivableFee,
                                                   @Query("inputName") String inputName,
                                                   @Query("beginMoney") double beginMoney,
                                                   @Query("endMoney") double endMoney);

    /**
     * Batch form: the list is serialized as the body and only inputName is in the query. An empty
     * list is still sent as a body, and the reply is a single ExecuteResult, not one per element.
     */
    @POST("/rest/addStudentClassList.do")
    ExecuteResult<StudentClass> addStudentClassList(@Body List<StudentClass> list,
                                                    @Query("inputName") String inputName);

    /**
     * Batch form of addStudentDayClass. The money bounds apply to the whole list, not to each
     * element.
     */
    @POST("/rest/addStudentDayClassList.do")
    ExecuteResult<StudentClass> addStudentDayClassList(@Body List<StudentClass> list,
                                                       @Query("inputName") String inputName,
                                                       @Query("beginMoney") double beginMoney,
                                                       @Query("endMoney") double endMoney);


    /**
     * The StudentResult body is the only input.
     */
    @POST("/rest/addStudentResult.do")
    ExecuteResult<StudentResult> addStudentResult(@Body StudentResult studentResult);

    @GET("/rest/getStudentResultInfoByStudentId.do")
    List<StudentResult> getStudentResultInfoByStudentId(@Query("studentId") int studentId);

    /**
     * Lists a student's class links by numeric id alone.
     */
    @GET("/rest/getStudentClassesByStudentId.do")
    List<StudentClass> getStudentClassesByStudentId(@Query("studentId") int studentId);

    /**
     * type is a String sent as given, so a null drops it from the URL.
     */
    @GET("/rest/getStudentClassesByStudentIdAndTeachMethod.do")
    List<StudentClass> getStudentClassesByStudentIdAndTeachMethod(@Query("studentId") int studentId, @Query("type") String type);

    /**
     * The Java parameter teacherId is sent under the query name userId, and teachType goes as the
     * text true or false. The result is a boxed Long, so callers that unbox it must check for null
     * first.
     */
    @GET("/rest/getCurriculumByTeacherIdAndDate.do")
    Long getCurriculumByTeacherIdAndDate(@Query("schoolId") int schoolId, @Query("xueKesId") int xueKesId, @Query("teachType") boolean teachType,
                                         @Query("userId") int teacherId, @Query("startDate") String startDate, @Query("endDate") String endDate);

    /**
     * Here too the argument teacherId is sent as userId.
     */
    @GET("/rest/getCurriculumByAssUserIdAndDate.do")
    Long getCurriculumByAssUserIdAndDate(@Query("userId") int teacherId, @Query("startDate") String startDate,
                                         @Query("endDate") String endDate);

    /**
     * roomId, startDate and endDate make up the whole request.
     */
    @GET("/rest/getCurriculumByRoomIdAndDate.do")
    Long getCurriculumByRoomIdAndDate(@Query("roomId") int roomId, @Query("startDate") String startDate,
                                      @Query("endDate") String endDate);

    /**
     * classId, startDate and endDate make up the whole request.
     */
    @GET("/rest/getCurriculumByClassIdAndDate.do")
    Long getCurriculumByClassIdAndDate(@Query("classId") int classId, @Query("startDate") String startDate,
                                       @Query("endDate") String endDate);

    /**
     * enabled is an int, not a boolean, so callers pass a number and it is sent as digits.
     */
    @GET("/rest/getEnabledStudentClassesByClassId.do")
    List<StudentClass> getEnabledStudentClassesByClassId(@Query("classId") int classId, @Query("enabled") int enabled);

    @GET("/rest/getStudentClassesByClassIdAndMoney.do")
    List<StudentClass> getStudentClassesByClassIdAndMoney(@Query("classId") int classId);

    /**
     * The String argument named courseId is sent as delCourseIdErp. A null value leaves that
     * parameter out of the URL entirely.
     */
    @POST("/rest/updateStudent.do")
    ExecuteResult<Student> updateStudent(@Body Student student, @Query("delCourseIdErp") String courseId);
    
    /**
     * Takes only the Student body, unlike updateStudent, which also sends delCourseIdErp.
     */
    @POST("/rest/updateStudentType.do")
    ExecuteResult<Student> updateStudentType(@Body Student student);

    @POST("/rest/addCurriculum.do")
    ExecuteResult<CourseView> addCurriculum(@Body CourseView course);

    /**
     * The edited view is the body, and the acting user's id rides in the query.
     */
    @POST("/rest/updateCurriculum.do")
    ExecuteResult<CourseView> updateCurriculum(@Body CourseView course, @Query("userId") int userId);

    /**
     * The month curriculum body is paired with a userId query, as in updateCurriculum.
     */
    @POST("/rest/updateMonthCurriculum.do")
    ExecuteResult<MonthCurriculum> updateMonthCurriculum(@Body MonthCurriculum monthCurriculum, @Query("userId") int userId);

    /**
     * Returns a bare list rather than an ExecuteResult, so there is no result flag to inspect; a
     * failed request shows up only as a thrown error.
     */
    @POST("/rest/postBatchCourse.do")
    List<Curriculum> postBatchCourse(@Body BatchCourse batchCourse);

    /**
     * The list is the body, while userId and schoolId are query values and are always sent.
     */
    @POST("/rest/addCurriculums.do")
    ExecuteResult<List<Curriculum>> addCurriculums(@Body List<Curriculum> list, @Query("userId") int userId, @Query("schoolId") int schoolId);

    /**
     * The reply wraps the whole list in one ExecuteResult.
     */
    @POST("/rest/addStudentList.do")
    ExecuteResult<List<Student>> addStudentList(@Body List<Student> list);

    /**
     * Sends no parameters at all; the request is a bare POST to the path.
     */
    @POST("/rest/findStudentByStudentNameAndPhone.do")
    List<Student> findStudentByStudentNameAndPhone();

    @GET("/rest/getEnabledDiscount.do")
    List<Discount> getEnabledDiscount(@Query("courseId") int courseId);

    /**
     * teachMethod and schoolId are boxed Integers, so passing null omits that parameter from the
     * URL, which is not the same as sending 0.
     */
    @GET("/rest/getCourseByTeachMethod.do")
    List<Course> getCourseByTeachMethod(@Query("teachMethod") Integer teachMethod, @Query("schoolId") Integer schoolId);

    /**
     * Takes the same boxed parameters as getCourseByTeachMethod, against a different endpoint.
     */
    @GET("/rest/getCourseByTeachMethodAdStu.do")
    List<Course> getCourseByTeachMethodAdStu(@Query("teachMethod") Integer teachMethod, @Query("schoolId") Integer schoolId);

    /**
     * The uuid argument is sent as courseUuid.
     */
    @GET("/rest/getCourseByUuid.do")
    Course getCourseByUuid(@Query("courseUuid") String uuid);

    /**
     * The path and the query name use schoolUuid, and the String argument named schoolId is sent
     * under that name next to courseId.
     */
    @GET("/rest/getFormulaBySchoolUuid.do")
    Formula getFormulaBySchoolId(@Query("courseId") int courseId, @Query("schoolUuid") String schoolId);

    @GET("/rest/getEnabledCourseList.do")
    List<Course> getEnabledCourseList();

    /**
     * Returns a single TeacherSubjectVo for the school and class pair.
     */
    @GET("/rest/getTeacherSubjects.do")
    TeacherSubjectVo getTeacherSubjects(@Query("schoolId") int schoolId, @Query("classId") int classId);

    /**
     * A POST whose only input, the string mccId, rides in the query.
     */
    @POST("/rest/getMonthTeacherSubjectList.do")
    List<MonthTeacherSubject> getMonthTeacherSubjectList(@Query("mccId") String mccId);

    @GET("/rest/getTeachersBySchoolId.do")
    List<Teacher> getTeachersBySchoolId(@Query("schoolId") int schoolId);

    @GET("/rest/getTeachersBySchoolIdAndClassId.do")
    List<Teacher> getTeachersBySchoolIdAndClassId(@Query("schoolId") int schoolId, @Query("classId") int classId);

    /**
     * Narrows the month-teacher lookup by subjectId as well as school and class.
     */
    @GET("/rest/getMonTeachersByMainSubjectId.do")
    List<Teacher> getMonTeachersByMainSubjectId(@Query("schoolId") int schoolId, @Query("classId") int classId, @Query("subjectId") int subjectId);

    /**
     * Same filters as getMonTeachersByMainSubjectId minus schoolId.
     */
    @GET("/rest/getMonTeacherUsersByMainSubjectId.do")
    List<Teacher> getMonTeacherUsersByMainSubjectId(@Query("classId") int classId, @Query("subjectId") int subjectId);

    @GET("/rest/getMonTeachersBySchoolIdAndClassId.do")
    List<Teacher> getMonTeachersBySchoolIdAndClassId(@Query("schoolId") int schoolId, @Query("classId") int classId);

    /**
     * Keyed only by userId.
     */
    @GET("/rest/getTeacherSubjectsByUserId.do")
    List<Subject> getTeacherSubjectsByUserId(@Query("userId") int userId);

    /**
     * Adds classId to the userId lookup.
     */
    @GET("/rest/getTeacherSubjectsByUserIdAndClassId.do")
    List<Subject> getTeacherSubjectsByUserIdAndClassId(@Query("userId") int userId, @Query("classId") int classId);

    @GET("/rest/getUserTeachersBySchoolIdAndClassId.do")
    List<Teacher> getUserTeachersBySchoolIdAndClassId(@Query("schoolId") int schoolId, @Query("classId") int classId);

    /**
     * Keyed only by schoolId.
     */
    @GET("/rest/getEnabledClassroomsBySchoolId.do")
    List<Classroom> getEnabledClassroomsBySchoolId(@Query("schoolId") int schoolId);

    /**
     * Credentials are form fields in the body, not query parameters. The ExecuteResult wraps the
     * User the server returns.
     */
    @FormUrlEncoded
    @POST("/rest/login.do")
    ExecuteResult<User> login(@Field("userName") String userName, @Field("password") String password);

    /**
     * A GET with userName in the query, wrapped in an ExecuteResult like login.
     */
    @GET("/rest/findUserByUserName.do")
    ExecuteResult<User> findUserByUserName(@Query("userName") String userName);

    /**
     * Form-encoded like login. The boxed Boolean return lets a null reply come back as null
     * instead of failing on unboxing.
     */
    @FormUrlEncoded
    @POST("/rest/appUpdateUserPassword.do")
    Boolean appUpdateUserPassword(@Field("userName") String userName, @Field("password") String password);

    /**
     * The phone number goes in the query string, and the reply body is read as a String.
     */
    @GET("/rest/getVerificationCode.do")
    String getVerificationCode(@Query("phone") String phone);

    /**
     * roleId is the only filter.
     */
    @GET("/rest/getMenus.do")
    List<AppMenus> getMenus(@Query("roleId") int roleId);

    /**
     * The Java name says StuId, but the path is getErpVouchersByStuId and both keys are uuid
     * strings, not numeric ids.
     */
    @GET("/rest/getErpVouchersByStuId.do")
    List<ErpVoucherInfo> getErpVoucherInfoByStuId(@Query("studentUuid") String studentUuid, @Query("schoolUuid") String schoolUuid);

    /**
     * Reads a single remark string by uuid.
     */
    @GET("/rest/getErpVoucherRemarkInfoByUuid.do")
    String getErpVoucherRemarkInfoByUuid(@Query("uuid") String uuid);

    @GET("/rest/getAllStudySections.do")
    List<StudySection> getAllStudySections();

    /**
     * Four int filters, each always sent, with the year as plain digits.
     */
    @GET("/rest/getYearCourseViewsByClassAndTeacher.do")
    List<CourseView> getYearCourseViewsByClassAndTeacher(@Query("schoolId") int schoolId, @Query("classId") int classId, @Query("teacherId") int teacherId, @Query("year") int year);

    /**
     * year and month are sent exactly as passed. Whether months count from 0 or from 1 is settled
     * between callers and the server, not here.
     */
    @GET("/rest/getMonthCourseViewsByClassId.do")
    List<CourseView> getMonthCourseViewsByClassId(@Query("classId") int classId, @Query("year") int year, @Query("month") int month, @Query("studentId") int studentId);

    /**
     * Unlike the year and month variants, this takes a range given as two strings named start and
     * end.
     */
    @GET("/rest/getMonthCourseViewsByClassIdForAll.do")
    List<CurriculumVo> getMonthCourseViewsByClassIdForAll(@Query("classId") int classId, @Query("start") String start, @Query("end") String end);

    /**
     * Takes only classId, with no date filter.
     */
    @GET("/rest/getCourseViewsByClassId.do")
    List<CurriculumVo> getCourseViewsByClassId(@Query("classId") int classId);

    /**
     * Keyed by student, with the same year and month convention as getMonthCourseViewsByClassId.
     */
    @GET("/rest/getMonthCourseViewsByStudentId.do")
    List<CourseView> getMonthCourseViewsByStudentId(@Query("studentId") int studentId, @Query("year") int year, @Query("month") int month);

    /**
     * Keyed by school, with the same year and month convention as getMonthCourseViewsByClassId.
     */
    @GET("/rest/getCourseViewsRangeDateBySchoolId.do")
    List<CourseView> getCourseViewsRangeDateBySchoolId(@Query("schoolId") int schoolId, @Query("year") int year, @Query("month") int month);

    /**
     * Keyed by teacher, with the same year and month convention as getMonthCourseViewsByClassId.
     */
    @GET("/rest/getCourseViewsRangeDateByTeacherId.do")
    List<CourseView> getCourseViewsRangeDateByTeacherId(@Query("teacherId") int teacherId, @Query("year") int year, @Query("month") int month);

    @GET("/rest/getAllCourseBySchoolId.do")
    List<Course> getAllCourseBySchoolId(@Query("schoolId") int schoolId);

    @GET("/rest/getTeachClassesBySchoolId.do")
    List<TeachClass> getTeachClassesBySchoolId(@Query("schoolId") int schoolId);

    @GET("/rest/getTeachClassesByTeacherId.do")
    List<TeachClass> getTeachClassesByTeacherId(@Query("teacherId") int teacherId);

    @GET("/rest/getTeachClassesByClassId.do")
    List<TeachClass> getTeachClassesByClassId(@Query("classId") int classId);

    /**
     * className is a String, so null drops it from the URL, while schoolId is always sent.
     */
    @GET("/rest/getTeachClassNameExist.do")
    List<TeachClass> getTeachClassNameExist(@Query("className") String className, @Query("schoolId") int schoolId);

    @GET("/rest/getTeachClassesByStudentId.do")
    List<TeachClass> getTeachClassesByStudentId(@Query("studentId") int studentId);

    /**
     * All four ids are primitive ints and are always sent, so an unused filter still goes as a
     * number.
     */
    @GET("/rest/getTeachClassesByCourseId.do")
    List<TeachClass> getTeachClassesByCourseId(@Query("courseId") int courseId, @Query("classId") int classId, @Query("schoolId") int schoolId, @Query("studentId") int studentId);

    @GET("/rest/getClassViewsBySchoolId.do")
    List<ClassView> getClassViewsBySchoolId(@Query("schoolId") int schoolId);

    /**
     * courseType is an enum turned into text with String.valueOf, so the server receives the
     * constant's toString() text. Renaming a constant or overriding toString changes the request.
     */
    @GET("/rest/getClassViewsBySchoolIdAndType.do")
    List<ClassView> getClassViewsBySchoolIdAndType(@Query("schoolId") int schoolId, @Query("courseType") CourseType courseType);

    /**
     * classState is sent as its toString() text beside two int ids.
     */
    @GET("/rest/getClassViewsBySchoolIdAndClassStateAndCourseId.do")
    List<ClassView> getClassViewsBySchoolIdAndClassStateAndCourseId(@Query("schoolId") int schoolId, @Query("classState") ClassState classState, @Query("courseId") int courseId);

    /**
     * The Classroom body carries the values to store.
     */
    @POST("/rest/updateClassroom.do")
    ExecuteResult<Classroom> updateClassroom(@Body Classroom classroom);

    @POST("/rest/updateBasicInfo.do")
    ExecuteResult<BasicInfo> updateBasicInfo(@Body BasicInfo basicInfo);

    /**
     * studentCode is a String in the query.
     */
    @GET("/rest/getStudenByStudentCode.do")
    Student getStudenByStudentCode(@Query("studentCode") String studentCode);

    @POST("/rest/addTuition.do")
    ExecuteResult<Tuition> addTuition(@Body Tuition tuition);

    /**
     * Removal is requested with a GET that carries only the id in the query.
     */
    @GET("/rest/removeClassroomById.do")
    ExecuteResult<Integer> removeClassroomById(@Query("roomId") int roomId);

    /**
     * Removal by GET, like removeClassroomById.
     */
    @GET("/rest/removeTeachClassById.do")
    ExecuteResult<Integer> removeTeachClassById(@Query("classId") int classId);

    /**
     * The argument nowDate is sent as curriculumDate.
     */
    @GET("/rest/getDayCourseViewsByDate.do")
    List<CourseView> getDayCourseViewsByDate(@Query("schoolId") int schoolId, @Query("classId") int classId, @Query("teacherId") int teacherId, @Query("curriculumDate") String nowDate);

    /**
     * Six query values. A null studentName is dropped, while the three ids are always sent.
     */
    @GET("/rest/getTuitionByCourseAndSection.do")
    List<Tuition> getTuitionByCourseAndSection(@Query("schoolId") int schoolId, @Query("courseId") int courseId, @Query("sectionId") int sectionId, @Query("startDate") String startDate, @Query("endDate") String endDate, @Query("studentName") String studentName);

    /**
     * Returns one School for the id.
     */
    @GET("/rest/getTeachPlaceById.do")
    School getTeachPlaceById(@Query("schoolId") int schoolId);

    /**
     * Date bounds are caller-formatted strings.
     */
    @GET("/rest/getChargeGroupByStudent.do")
    List<ChargeInfoVo> getChargeGroupByStudent(@Query("schoolId") int schoolId, @Query("startDate") String startDate, @Query("endDate") String endDate);

    /**
     * Date bounds are caller-formatted strings.
     */
    @GET("/rest/getValidStudentCoursesByDateRange.do")
    List<StudentCourse> getValidStudentCoursesByDateRange(@Query("studentId") int studentId, @Query("startDate") String startDate, @Query("endDate") String endDate);

    /**
     * Takes only a start date, with no end date.
     */
    @GET("/rest/getStudentCourseByStudentIdAndClassId.do")
    List<StudentCourse> getStudentCourseByStudentIdAndClassId(@Query("classId") int classId, @Query("startDate") String startDate, @Query("studentId") int studentId);

    /**
     * Same six filters as getTuitionByCourseAndSection, read as StudentCourse rows.
     */
    @GET("/rest/getStudentCourseByCourseAndSectionAndStudentName.do")
    List<StudentCourse> getStudentCourseByCourseAndSectionAndStudentName(@Query("schoolId") int schoolId, @Query("courseId") int courseId, @Query("sectionId") int sectionId, @Query("startDate") String startDate, @Query("endDate") String endDate, @Query("studentName") String studentName);

    /**
     * Raw ExecuteResult, so its payload has no declared type. The Tuition body and the studentId
     * and exitReason query values travel separately.
     */
    @POST("/rest/exitStudentClass.do")
    ExecuteResult exitStudentClass(@Query("studentId") int studentId, @Body Tuition tuition, @Query("exitReason") String exitReason);

    /**
     * expendClassCouponMoney is a boxed Double, so null omits it. The argument creatorId is sent
     * under userId and is always present.
     */
    @POST("/rest/exitStudentClassgb.do")
    ExecuteResult exitStudentClassgb(@Query("studentId") int studentId, @Body Tuition tuition, @Query("exitReason") String exitReason, @Query("expendClassCouponMoney") Double expendClassCouponMoney, @Query("userId") int creatorId);

    /**
     * A POST whose only input, studentId, is in the query string.
     */
    @POST("/rest/exitClass.do")
    List<StudentClass> exitClass(@Query("studentId") int studentId);

    @POST("/rest/initList.do")
    List<StudentCourse> initList(@Query("studentId") int studentId);

    /**
     * The reply is read as a map of strings.
     */
    @POST("/rest/getShuju.do")
    Map<String, String> getShuju(@Query("studentId") int studentId);

    @POST("/rest/getJoinDateByClassId.do")
    StudentClass getJoinDateByClassId(@Query("classId") int classId,
                                      @Query("studentId") int studentId);

    /**
     * The underscore is part of the path and must match the server's mapping as written.
     */
    @POST("/rest/getCouponByClassId_StudentId.do")
    List<Coupon> getCouponByClassId_StudentId(@Query("classId") int classId,
                                              @Query("studentId") int studentId);


    /**
     * Returns balances keyed by string, as boxed Doubles.
     */
    @POST("/rest/getBalanceByClassId_StudentId.do")
    Map<String, Double> getBalanceByClassId_StudentId(@Query("classId") int classId,
                                                      @Query("startDate") String startDate,
                                                      @Query("studentId") int studentId);

    /**
     * A GET read as a map of string keys to boxed Doubles.
     */
    @GET("/rest/getChargeRecordByStudentId.do")
    Map<String, Double> getChargeRecordByStudentId(@Query("studentId") int studentId);

    /**
     * A POST with studentId in the query, returning the wallet directly.
     */
    @POST("/rest/getwalletByStudentId.do")
    StudentWallet getwalletByStudentId(@Query("studentId") int studentId);

    /**
     * The ids are serialized as a list body. An empty list still produces a request.
     */
    @POST("/rest/removeCurriculumByIds.do")
    ExecuteResult removeCurriculumByIds(@Body List<Integer> ids);

    @FormUrlEncoded
    @POST("/rest/confirmCourseConsume.do")
    ExecuteResult confirmCourseConsume(@Field("sccId") int sccId, @Query("attendence") int attendence, @Field("schoolId") int schoolId);

    /**
     * The int[] field becomes one sccIds pair per element, so ids 3 and 7 are sent as
     * sccIds=3&sccIds=7. An empty array contributes no pair, leaving only schoolId in the form.
     */
    @FormUrlEncoded
    @POST("/rest/confirmCourseConsumes.do")
    ExecuteResult confirmCourseConsumes(@Field("sccIds") int[] sccIds, @Query("attendence") int attendence, @Field("schoolId") int schoolId);

    /**
     * Every input, including the audit flag and userName, is in the query string; this method
     * declares no body.
     */
    @POST("/rest/auditCourseConsume.do")
    ExecuteResult auditCourseConsume(@Query("sccId") int sccId, @Query("audit") boolean audit, @Query("userId") int userId, @Query("userName") String userName);

    /**
     * The sccIds array is expanded into the form body, while audit, userId and userName stay in
     * the query.
     */
    @FormUrlEncoded
    @POST("/rest/auditCourseConsumes.do")
    ExecuteResult auditCourseConsumes(@Field("sccIds") int[] sccIds, @Query("audit") boolean audit, @Query("userId") int userId, @Query("userName") String userName);

    /**
     * sccId and comment are form fields, while teacherId goes in the query.
     */
    @FormUrlEncoded
    @POST("/rest/writeComment.do")
    ExecuteResult writeComment(@Field("sccId") int sccId, @Field("comment") String comment, @Query("teacherId") int teacherId);

    /**
     * Batch form: one comment text is paired with every id in the sccIds array.
     */
    @FormUrlEncoded
    @POST("/rest/writeCommentList.do")
    ExecuteResult writeCommentList(@Field("sccIds") int[] sccIds, @Field("comment") String comment, @Query("teacherId") int teacherId);

    /**
     * Both values are form fields, so the lesson text travels in the body rather than the URL.
     */
    @FormUrlEncoded
    @POST("/rest/updateCurriculumPrepareLesson.do")
    ExecuteResult updateCurriculumPrepareLesson(@Field("curcId") int curcId, @Field("prepareLesson") String prepareLesson);

    /**
     * roleId is sent alongside the user and school ids.
     */
    @GET("/rest/getTeacherByUserIdAndSchoolId.do")
    Teacher getTeacherByUserIdAndSchoolId(@Query("userId") int userId, @Query("schoolId") int schoolId, @Query("roleId") int roleId);

    /**
     * The argument date is sent as curriculumDate.
     */
    @GET("/rest/getCurriculumCourseIncomeByDate.do")
    List<CourseCurriculumIncome> getCurriculumCourseIncomeByDate(@Query("schoolId") int schoolId, @Query("curriculumDate") String date);

    @GET("/rest/getManagerIndexData.do")
    IndexData getManagerIndexData(@Query("schoolId") int schoolId);

    /**
     * Takes teacherId as well as schoolId, unlike getManagerIndexData.
     */
    @GET("/rest/getTeacherIndexData.do")
    TeacherIndexData getTeacherIndexData(@Query("teacherId") int teacherId, @Query("schoolId") int schoolId);

    /**
     * year and month are sent as plain digits.
     */
    @GET("/rest/getCurriculumCourseByMonthGroupByCourse.do")
    List<CurriculumCourse> getCurriculumCourseByMonthGroupByCourse(@Query("schoolId") int schoolId, @Query("year") int year, @Query("month") int month);

    /**
     * Yearly counterpart of getCurriculumCourseByMonthGroupByCourse.
     */
    @GET("/rest/getCurriculumCourseByYearGroupByCourse.do")
    List<CurriculumCourse> getCurriculumCourseByYearGroupByCourse(@Query("schoolId") int schoolId, @Query("year") int year);

    /**
     * The argument curUserId is sent as userId.
     */
    @GET("/rest/removeCurriculumById.do")
    ExecuteResult removeCurriculumById(@Query("curcId") int curcId, @Query("userId") int curUserId);

    /**
     * The views to remove form the body, and the acting user's id rides in the query as userId.
     */
    @POST("/rest/removeCurriculums.do")
    ExecuteResult removeCurriculums(@Body List<CourseView> list, @Query("userId") int curUserId);

    /**
     * mccId is a String id, unlike the int curcId used for single curricula.
     */
    @GET("/rest/removeMonthCurriculumById.do")
    ExecuteResult removeMonthCurriculumById(@Query("mccId") String mccId, @Query("userId") int curUserId);

    @POST("/rest/removeMonthCurriculums.do")
    ExecuteResult removeMonthCurriculums(@Body List<MonthCurriculum> list, @Query("userId") int curUserId);

    /**
     * Date bounds are caller-formatted strings.
     */
    @GET("/rest/getCurriculumAttendenceAmountGroupByClass.do")
    List<ClassAttendence> getCurriculumAttendenceAmountGroupByClass(@Query("schoolId") int schoolId, @Query("startDate") String startDate, @Query("endDate") String endDate);

    @Multipart
    @POST("/rest/changeUserFace.do")
    ExecuteResult changeUserFace(@Query("userId") int userId, @Part("file") TypedFile file);

    /**
     * Same layout as changeUserFace, keyed by studentId.
     */
    @Multipart
    @POST("/rest/changeStudentFace.do")
    ExecuteResult changeStudentFace(@Query("studentId") int studentId, @Part("file") TypedFile file);

    /**
     * Same layout, keyed by chargeRecordId.
     */
    @Multipart
    @POST("/rest/saveChargeImage.do")
    ExecuteResult saveChargeImage(@Query("chargeRecordId") int chargeRecordId, @Part("file") TypedFile file);

    /**
     * The four feedback methods are chosen by the number of images: this one sends only query
     * values and no multipart body, while the next three add parts file1 up to file3. A caller
     * with two images uses saveFeedBackChargeImage2 with file1 and file2.
     */
    @POST("/rest/saveFeedBackChargeImage0.do")
    ExecuteResult<Boolean> saveFeedBackChargeImage0(@Query("userId") int userId, @Query("schoolId") int schoolId, @Query("remark") String remark);

    /**
     * remark stays in the query string even here, so long text lengthens the URL rather than the
     * multipart body.
     */
    @Multipart
    @POST("/rest/saveFeedBackChargeImage1.do")
    ExecuteResult<Boolean> saveFeedBackChargeImage1(@Query("userId") int userId, @Query("schoolId") int schoolId, @Query("remark") String remark, @Part("file1") TypedFile file);

    /**
     * Two images, sent as parts file1 and file2.
     */
    @Multipart
    @POST("/rest/saveFeedBackChargeImage2.do")
    ExecuteResult<Boolean> saveFeedBackChargeImage2(@Query("userId") int userId, @Query("schoolId") int schoolId, @Query("remark") String remark, @Part("file1") TypedFile file1, @Part("file2") TypedFile file2);

    /**
     * Three images, sent as parts file1, file2 and file3.
     */
    @Multipart
    @POST("/rest/saveFeedBackChargeImage3.do")
    ExecuteResult<Boolean> saveFeedBackChargeImage3(@Query("userId") int userId, @Query("schoolId") int schoolId, @Query("remark") String remark, @Part("file1") TypedFile file1, @Part("file2") TypedFile file2, @Part("file3") TypedFile file3);

    @GET("/rest/getLeaveCourses.do")
    List<CurriculumCourse> getLeaveCourses(@Query("schoolId") int schoolId);

    /**
     * Date and ids are query values.
     */
    @GET("/rest/getClassLeaveByCourseId.do")
    List<ClassLeave> getClassLeaveByCourseId(@Query("courseId") int courseId, @Query("curriculumDate") String curriculumDate, @Query("schoolId") int schoolId);

    /**
     * curcId is a String here, unlike the int curcId in updateCurriculumPrepareLesson, so callers
     * pass its text form.
     */
    @GET("/rest/getStudentLeaveByClassId.do")
    List<StudentLeave> getStudentLeaveByClassId(@Query("courseId") int courseId, @Query("curcId") String curcId, @Query("curriculumDate") String curriculumDate);

    @POST("/rest/addBuKeCurriculum.do")
    ExecuteResult<BukeCourse> addBuKeCurriculum(@Body BukeCourse course);

    /**
     * Free-form map body, and the ExecuteResult carries a Boolean.
     */
    @POST("/rest/addBuKeCurriculums.do")
    ExecuteResult<Boolean> addBuKeCurriculums(@Body Map<String, Object> paramsMap);

    /**
     * Returns a bare Integer rather than an ExecuteResult, and the boxed type lets a null reply
     * come back as null. The views are the body; the student and inputter details are query
     * values.
     */
    @POST("/rest/addSupplyCurriculums.do")
    Integer addSupplyCurriculums(@Body List<CourseView> courseViews, @Query("studentId") int studentId, @Query("inputId") int inputId, @Query("inputName") String inputName);

    @POST("/rest/addSupplyCurriculum.do")
    ExecuteResult<BukeCourse> addSupplyCurriculum(@Body BukeCourse course);

    /**
     * The int[] becomes repeated query parameters, so {4, 9} is sent as sccId=4&sccId=9. The enum
     * goes under the capitalised key StudentCurriculumState as its toString() text.
     */
    @GET("/rest/normalConsume.do")
    ExecuteResult normalConsume(@Query("sccId") int[] sccIds, @Query("StudentCurriculumState") StudentCurriculumState state);

    @GET("/rest/addPostCurriculum.do")
    ExecuteResult addPostCurriculum(@Query("studentId") int studentId, @Query("classId") int classId, @Query("sccId") int sccId);

    /**
     * A POST with a map body whose keys the server defines.
     */
    @POST("/rest/deteleStudentCurriculum.do")
    ExecuteResult<Integer> deteleStudentCurriculum(@Body Map<String, Object> map);

    /**
     * The argument curClassId is sent as classId, and each element of sccIds becomes its own sccId
     * parameter.
     */
    @GET("/rest/addPostCurriculumList.do")
    ExecuteResult addPostCurriculumList(@Query("sccId") int[] sccIds, @Query("classId") int curClassId);

    /**
     * Stop and recover take the same studentId and classId pair.
     */
    @GET("/rest/addStopCurriculum.do")
    ExecuteResult<Integer> addStopCurriculum(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * Counterpart of addStopCurriculum, keyed by the same pair.
     */
    @GET("/rest/addRecoverCurriculum.do")
    ExecuteResult addRecoverCurriculum(@Query("studentId") int studentId, @Query("classId") int classId);

    @GET("/rest/getMCourseViewsByClassId.do")
    List<MonthCurriculum> getMCourseViewsByClassId(@Query("classId") int classId, @Query("year") int year, @Query("month") int month, @Query("studentId") int studentId);

    /**
     * Returns a bare list, like postBatchCourse.
     */
    @POST("/rest/postBatchMonthCourse.do")
    List<MonthCurriculum> postBatchMonthCourse(@Body BatchCourse batchCourse);

    /**
     * The list is the body, and userId rides in the query.
     */
    @POST("/rest/addMonthCurriculums.do")
    ExecuteResult<List<MonthCurriculum>> addMonthCurriculums(@Body List<MonthCurriculum> list, @Query("userId") int userId);

    /**
     * Returns a primitive int, so a reply that converts to null makes the proxy throw
     * NullPointerException instead of returning 0.
     */
    @GET("/rest/getConsumeHourByStudentIdAndTeachClassAndAttendence.do")
    int getConsumeHourByStudentIdAndTeachClassAndAttendence(@Query("studentId") int studentId, @Query("classId") int classId, @Query("attendence") int attendence);

    /**
     * Takes the same three filters as getConsumeHourByStudentIdAndTeachClassAndAttendence but
     * returns the matching records instead of a count.
     */
    @GET("/rest/getStudentCurriculumByStudentIdAndTeachClassAndAttendence.do")
    List<StudentCurriculum> getStudentCurriculumByStudentIdAndTeachClassAndAttendence(@Query("studentId") int studentId, @Query("classId") int classId, @Query("attendence") int attendence);

    /**
     * Returns one DayClassVo for the student and class pair.
     */
    @GET("/rest/getMonthStudentInfo.do")
    DayClassVo getMonthStudentInfo(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * Also returns a primitive int, so a null reply fails rather than yielding 0.
     */
    @GET("/rest/getBugHourByStudentIdAndTeachClass.do")
    int getBugHourByStudentIdAndTeachClass(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * The order to check is the body, and the reply wraps an order.
     */
    @POST("/rest/validateOrder.do")
    ExecuteResult<KoclaOrderInfo> validateOrder(@Body KoclaOrderInfo koclaOrderInfo);

    /**
     * pageSize is the only input.
     */
    @GET("/rest/findDashboardTuitionList.do")
    List<TuitionVo> findDashboardTuitionList(@Query("pageSize") int pageSize);

    /**
     * date and type are passed as caller-formatted strings.
     */
    @GET("/rest/findDashboardTuitionListByDate.do")
    List<TuitionVo> findDashboardTuitionListByDate(@Query("pageSize") int pageSize, @Query("date") String date, @Query("type") String type);

    /**
     * schoolId is a boxed Integer, so null leaves it out of the URL while pageSize is always sent.
     */
    @GET("/rest/findTeacherTuitionList.do")
    List<TuitionVo> findTeacherTuitionList(@Query("pageSize") int pageSize, @Query("schoolId") Integer schoolId);

    /**
     * Adds date and type strings to findTeacherTuitionList's inputs.
     */
    @GET("/rest/findTeacherTuitionListByDate.do")
    List<TuitionVo> findTeacherTuitionListByDate(@Query("pageSize") int pageSize, @Query("schoolId") Integer schoolId, @Query("date") String date, @Query("type") String type);

    /**
     * Paging values travel in the PageRequest body.
     */
    @POST("/rest/pagedKoclaOrderInfos.do")
    PageResult<KoclaOrderInfo> pagedKoclaOrderInfos(@Body PageRequest request);

    @GET("/rest/getDegreeInfoByStudentId.do")
    List<DegreeInfo> getDegreeInfoByStudentId(@Query("studentId") int studentId);

    /**
     * A GET whose endpoint updates data, keyed by orderId and studentId.
     */
    @GET("/rest/updateDegreeInfoByOrderInfo.do")
    ExecuteResult<KoclaOrderInfo> updateDegreeInfoByOrderInfo(@Query("orderId") int orderId, @Query("studentId") int studentId);

    /**
     * Ids and date are all query values.
     */
    @GET("/rest/getCurriculumIncomeGroupByClassId.do")
    List<CourseCurriculumIncome> getCurriculumIncomeGroupByClassId(@Query("schoolId") int schoolId, @Query("courseId") int courseId, @Query("curriculumDate") String date);

    /**
     * The parameter named courseId is sent as classId, while courseDate keeps its own name.
     */
    @GET("/rest/findStudentByClassIdAndCurriculumDate.do")
    List<Student> findStudentByClassIdAndCurriculumDate(@Query("schoolId") int schoolId, @Query("classId") int courseId, @Query("courseDate") String courseDate);

    /**
     * dateType is a free string.
     */
    @GET("/rest/getTuitionFeeAndIncomeGroupByClass.do")
    List<CourseTuition> getTuitionFeeAndIncomeGroupByClass(@Query("schoolId") int schoolId, @Query("courseId") int courseId, @Query("nowDate") String nowDate, @Query("dateType") String dateType);

    /**
     * Takes classId where the GroupByClass variant takes courseId.
     */
    @GET("/rest/getTuitionFeeAndIncomeByClass.do")
    List<CourseTuition> getTuitionFeeAndIncomeByClass(@Query("schoolId") int schoolId, @Query("classId") int classId, @Query("nowDate") String nowDate, @Query("dateType") String dateType);

    /**
     * Both ids are primitive ints.
     */
    @GET("/rest/updateOrderStatus.do")
    ExecuteResult<KoclaOrderInfo> updateOrderStatus(@Query("orderId") int orderId, @Query("statusId") int statusId);

    /**
     * All three inputs are strings in the query, so a null one is dropped from the URL rather than
     * sent empty.
     */
    @GET("/rest/keTangDaiJinQuanQingKuang.do")
    DiTuiDJJ keTangDaiJinQuanQingKuang(@Query("yongHuMing") String yongHuMing, @Query("daiJinQuanBianMa") String daiJinQuanBianMa, @Query("erpJiaoXueDianId") String erpJiaoXueDianId);
    
    /**
     * The boxed Boolean lets a null reply come back as null.
     */
    @GET("/rest/deleteDiTuiDJJ.do")
    Boolean deleteDiTuiDJJ(@Query("yongHuMing") String yongHuMing);
    
    /**
     * The list is the body, and the reply is read as a list of the same type.
     */
    @POST("/rest/lingQuBingJiHuoDaiJinQuan.do")
    List<DiTuiDJJ> lingQuBingJiHuoDaiJinQuan(@Body List<DiTuiDJJ> list);

    @GET("/rest/findChargeRecordByStudentId.do")
    List<ChargeRecord> findChargeRecordByStudentId(@Query("studentId") int studentId);

    @GET("/rest/findStudentfeesFlow.do")
    List<StudentFeesFlow> findStudentfeesFlow(@Query("studentId") int studentId);

    /**
     * The single charge is the body.
     */
    @POST("/rest/addCharge.do")
    ExecuteResult<ChargeRecord> addCharge(@Body ChargeRecord chargeRecord);

    /**
     * Takes a list of charges, yet the reply is a single ExecuteResult.
     */
    @POST("/rest/addTransferAccountsCharge.do")
    ExecuteResult<ChargeRecord> addTransferAccountsCharge(@Body List<ChargeRecord> list);

    /**
     * Untyped rows: each map's values come back in the converter's generic form, so callers cast
     * them.
     */
    @POST("/rest/queryStudentCurriculumRecord.do")
    List<Map<String, Object>> queryStudentCurriculumRecord(@Body Map<String, Object> map);

    /**
     * The application is the body.
     */
    @POST("/rest/addRefundApplication.do")
    ExecuteResult<RefundApplication> addRefundApplication(@Body RefundApplication vo);

    /**
     * Takes the same body type as addRefundApplication, against a different endpoint.
     */
    @POST("/rest/returnToKaoLaQianBaoApplication.do")
    ExecuteResult<RefundApplication> returnToKaoLaQianBaoApplication(@Body RefundApplication vo);

    /**
     * Sends no parameters.
     */
    @POST("/rest/getWeiDianState.do")
    ExecuteResult<RefundApplication> getWeiDianState();

    /**
     * Free-form map body returning a MybatisPage.
     */
    @POST("/rest/queryStudentFollowList.do")
    MybatisPage<StudentFollow> queryStudentFollowList(@Body Map<String, Object> params);

    @GET("/rest/findAllBySchoolId.do")
    List<UserVo> findAllBySchoolId(@Query("schoolId") int schoolId);

    /**
     * Takes the same input as findAllBySchoolId but uses another endpoint.
     */
    @GET("/rest/findAllBySchoolId2.do")
    List<UserVo> findAllBySchoolId2(@Query("schoolId") int schoolId);

    /**
     * The query names, including createorId, are sent exactly as written, so any edit must match
     * the server. The primitive int return fails on a null reply.
     */
    @GET("/rest/updateStudentByUser.do")
    int updateStudentByUser(@Query("studentId")int studentId,@Query("userId")int userId,@Query("createorId") int createorId,@Query("lastOperatorId") int lastOperatorId);


    @GET("/rest/findFollowInfoByStudentId.do")
    List<FollowInfo> findFollowInfoByStudentId(@Query("studentId")int studentId);

    /**
     * The FollowInfo is the body, while studentId rides in the query.
     */
    @POST("/rest/addFollowInfo.do")
    Boolean addFollowInfo(@Body FollowInfo followInfoVo,@Query("studentId")int studentId);

    /**
     * studentId is a boxed Integer, so null omits it from the URL.
     */
    @GET("/rest/getStudenByStudentId.do")
    Student getStudenByStudentId(@Query("studentId") Integer studentId);

    @GET("/rest/getStudentByStudentUuid.do")
    Student getStudentByStudentUuid(@Query("studentUuid") String studentUuid);

    /**
     * Returns one Curriculum, not a list.
     */
    @GET("/rest/getCurriculumByClassId.do")
    Curriculum getCurriculumByClassId(@Query("classId") int classId);

    /**
     * hourCount is sent beside schoolId and teacherId.
     */
    @GET("/rest/findMessageByTeacherId.do")
    Map<String, Object> findMessageByTeacherId(@Query("schoolId")int schoolId, @Query("teacherId") int teacherId, @Query("hourCount") int hourCount);

    /**
     * Takes the same inputs as findMessageByTeacherId without the teacher.
     */
    @GET("/rest/findMessageBySchoolId.do")
    Map<String, Object> findMessageBySchoolId(@Query("schoolId")int schoolId,  @Query("hourCount") int hourCount);

    @GET("/rest/findStudentWalletByStudentId.do")
    StudentWallet findStudentWalletByStudentId(@Query("studentId") int studentId);

    /**
     * The wallet to store is the body.
     */
    @POST("/rest/updateStudentWallet.do")
    ExecuteResult<StudentWallet> updateStudentWallet(@Body StudentWallet studentWallet);

    @POST("/rest/createStudentArchives.do")
    ExecuteResult<Student> createStudentArchives(@Body Student student);

    /**
     * Takes the same Student body as createStudentArchives, against another endpoint.
     */
    @POST("/rest/addStudentToCheckIn.do")
    ExecuteResult<Student> addStudentToCheckIn(@Body Student student);

    /**
     * isGraduation goes as the text true or false next to the paging body.
     */
    @POST("/rest/pageStudentArchives.do")
    PageResult<Student> pageStudentArchives(@Body PageRequest request,@Query("isGraduation")boolean isGraduation);

    /**
     * The Java name is pagedOrders, but the path is pageOrders.do.
     */
    @POST("/rest/pageOrders.do")
    PageResult<ErpOrderInfo> pagedOrders(@Body PageRequest request);

    /**
     * The order is the body.
     */
    @POST("/rest/saveRecharge.do")
    ExecuteResult<ErpOrderInfo> saveRecharge(@Body ErpOrderInfo erpOrderInfo);

    @POST("/rest/pagedClassView.do")
    PageResult<ClassView> pagedClassView(@Body PageRequest request);

    /**
     * Free-form map body returning a MybatisPage.
     */
    @POST("/rest/pagedTeacherReward.do")
    MybatisPage<TeacherRewardVo> pagedTeacherReward(@Body Map<String, Object> params);

    /**
     * Free-form map body returning a list.
     */
    @POST("/rest/queryTeacherRewardsByClass.do")
    List<TeacherRewardVo> queryTeacherRewardsByClass(@Body Map<String, Object> params);

    /**
     * Free-form map body returning a list.
     */
    @POST("/rest/getTeacherRewardGroupByTeachClass.do")
    List<TeacherRewardVo> getTeacherRewardGroupByTeachClass(@Body Map<String, Object> params);

    /**
     * Free-form map body returning a MybatisPage.
     */
    @POST("/rest/pageTeacherRewardInfoByClass.do")
    MybatisPage<TeacherRewardVo> pageTeacherRewardInfoByClass(@Body Map<String, Object> params);

    /**
     * Both name and contact are strings, and a null one is omitted.
     */
    @GET("/rest/isExistStudent.do")
    List<Student> isExistStudent(@Query("studentName") String studentName, @Query("guardContact1") String guardContact1);

    /**
     * Adds schoolId to isExistStudent's inputs and returns a boxed Boolean.
     */
    @GET("/rest/isExistStudentSchool.do")
    Boolean isExistStudentSchool(@Query("studentName") String studentName, @Query("guardContact1") String guardContact1, @Query("schoolId") int schoolId);

    /**
     * Date arguments are turned into text through Date.toString(), which uses fixed English day
     * and month names and the JVM's default time zone. The server must parse that form, and a null
     * date is omitted.
     */
    @GET("/rest/getChargeBySchoolIdAndDate2.do")
    List<RefundcountView> getChargeBySchoolIdAndDate2(@Query("schoolId") int schoolId, @Query("startDate") Date startDate, @Query("endDate") Date endDate);

    /**
     * Map body returning a map.
     */
    @POST("/rest/getStudentJointByMaster.do")
    Map<String, Object> getStudentJointByMaster(@Body Map<String, Object> params);

    /**
     * Map body returning a list.
     */
    @POST("/rest/getNewTuitionIncomes.do")
    List<NewTuitionIncomesVo> getNewTuitionIncomes(@Body Map<String, Object> params);

    /**
     * Paging values travel in the PageRequest body.
     */
    @POST("/rest/pagedAuditionOrderView.do")
    PageResult<AuditionOrderView> pagedAuditionOrderView(@Body PageRequest request);

    /**
     * The body is the parameterised TeachingQuery<TeacherTeaching>. The path is sent exactly as
     * written, without a .do suffix.
     */
    @POST("/rest/getAllAttendanceInfoList")
    List<Double> getAllAttendanceInfoList(@Body TeachingQuery<TeacherTeaching> request);

    /**
     * Returns the stored record directly rather than inside an ExecuteResult.
     */
    @POST("/rest/saveOrUpdateOverdraftRecord.do")
    OverdraftRecord saveOrUpdateOverdraftRecord(@Body OverdraftRecord overdraftRecord);

    @GET("/rest/findAllOverdraftRecordByStudentId.do")
    List<OverdraftRecord> findAllOverdraftRecordByStudentId(@Query("studentId") int studentId);

    /**
     * Takes a raw Map as the body.
     */
    @POST("/rest/pagedStudentRechargeAndRefund.do")
    MybatisPage<Map<String, Object>> pagedStudentRechargeAndRefund(@Body Map params);

    /**
     * The version info is both the body and the reply type.
     */
    @POST("/rest/getNewVersionPost.do")
    VersionInfo getNewVersionPost(@Body VersionInfo versionInfo);

    /**
     * curcIds is a List in the query, expanded into one pair per element, so ids 11 and 12 add
     * curcIds=11&curcIds=12. The reports themselves are the body.
     */
    @POST("/rest/addStudentReportByList.do")
    ExecuteResult<StudentReport> addStudentReportByList(@Body List<StudentReport> studentReports,@Query("curcIds") List<String> curcIds);

    /**
     * Takes the same inputs as addStudentReportByList, against another endpoint.
     */
    @POST("/rest/addStudentReportByList2.do")
    ExecuteResult<StudentReport> addStudentReportByList2(@Body List<StudentReport> studentReports,@Query("curcIds") List<String> curcIds);

    /**
     * Adds voucherIds as one string, not a list, plus creatorBy.
     */
    @POST("/rest/addStudentReportByList3.do")
    ExecuteResult<StudentReport> addStudentReportByList3(@Body List<StudentReport> studentReports, @Query("curcIds") List<String> curcIds, @Query("voucherIds") String voucherIds, @Query("creatorBy") String creatorBy);

    @POST("/rest/findTeacherClassByStudent.do")
    List<ClassVo> findTeacherClassByStudent(@Body Map<String, Object> params);

    /**
     * Takes the same two ids as the Desc variant below.
     */
    @GET("/rest/findListByStudentIdAndClassId.do")
    List<StudentReport> findListByStudentIdAndClassId(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * Takes the same inputs as findListByStudentIdAndClassId, against another endpoint.
     */
    @GET("/rest/findListByStudentIdAndClassIdDesc.do")
    List<StudentReport> findListByStudentIdAndClassIdDesc(@Query("studentId") int studentId, @Query("classId") int classId);

    @GET("/rest/findStudentCurriculumByStudentIdAndClassId.do")
    List<StudentCurriculum> findStudentCurriculumByStudentIdAndClassId(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * consumed and isDayClass are sent as true or false, and the primitive int result fails on a
     * null reply.
     */
    @GET("/rest/countByCurriculumByDateAndConsumed.do")
    int countByCurriculumByDateAndConsumed(@Query("classId")int classId,@Query("curriculumDate") String curriculumDate,@Query("consumed") boolean consumed,@Query("isDayClass") boolean isDayClass);

    /**
     * Map body returning a list.
     */
    @POST("/rest/getTuitionCurriculum.do")
    List<TuitionCurriculumVo> getTuitionCurriculum(@Body Map<String, Object> params);

    /**
     * The refund details are the body.
     */
    @POST("/rest/refundStudentReport.do")
    ExecuteResult<TuitionCurriculumVo> refundStudentReport(@Body RefundStudentHourVo refundStudentHourVo);

    /**
     * A boxed Double, so a null reply comes back as null.
     */
    @GET("/rest/getRefundMoneyByStudentClass.do")
    Double getRefundMoneyByStudentClass(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * A POST carrying only query values.
     */
    @POST("/rest/getStudentClassByStudentId.do")
    StudentClass getStudentClassByStudentId(@Query("studentId") int studentId, @Query("classId") int classId);

    /**
     * A boxed Long, so callers check for null before unboxing.
     */
    @GET("/rest/findStudentCurriculumCount.do")
    Long findStudentCurriculumCount(@Query("studentId") int studentId, @Query("classId") int classId);

    @GET("/rest/getUnConsumedCurriculumnByClassId.do")
    List<Curriculum> getUnConsumedCurriculumnByClassId(@Query("classId") int classId);

    /**
     * Map body returning a MybatisPage.
     */
    @POST("/rest/pagedStudentReportes.do")
    MybatisPage<StudentReport> pagedStudentReportes(@Body Map<String, Object> params);

    /**
     * Takes a KoclaOrderQuery body rather than a PageRequest.
     */
    @POST("/rest/pagedOrderFromYjj.do")
    PageResult<OrderFromYjj> pagedOrderFromYjj(@Body KoclaOrderQuery koclaOrderQuery);

    /**
     * Same body type as pagedOrderOfHuiYuanFromYjj1's rows, but paged with a KoclaOrderQuery.
     */
    @POST("/rest/pagedOrderOfHuiYuanFromYjj.do")
    PageResult<OrderOfHuiYuanFromYjj> pagedOrderOfHuiYuanFromYjj(@Body KoclaOrderQuery koclaOrderQuery);

    /**
     * Map-body variant of pagedOrderOfHuiYuanFromYjj that returns a MybatisPage.
     */
    @POST("/rest/pagedOrderOfHuiYuanFromYjj1.do")
    MybatisPage<OrderOfHuiYuanFromYjj> pagedOrderOfHuiYuanFromYjj1(@Body Map<String,Object> paramMap);

    /**
     * Map body returning a MybatisPage.
     */
    @POST("/rest/pagedEvaluationReportes.do")
    MybatisPage<EvaluationReportInfo> pagedEvaluationReportes(@Body Map<String, Object> paramMap);

    /**
     * reportId is a long sent as decimal digits.
     */
    @GET("/rest/queryEvaluationReportInfo.do")
    EvaluationReportInfo queryEvaluationReportInfo(@Query("reportId")long reportId);

    /**
     * Takes the same reportId as queryEvaluationReportInfo.
     */
    @GET("/rest/queryEvaluationBlockInfo.do")
    List<EvaluationBlockInfo> queryEvaluationBlockInfo(@Query("reportId")long reportId);

    /**
     * Takes the same reportId as queryEvaluationReportInfo.
     */
    @GET("/rest/queryEvaluationItemInfo.do")
    List<EvaluationItemInfo> queryEvaluationItemInfo(@Query("reportId")long reportId);

    /**
     * A POST with only query values, reading boxed Doubles keyed by string.
     */
    @POST("/rest/getBusinessIncomeSumBySchoolId.do")
    Map<String,Double> getBusinessIncomeSumBySchoolId(@Query("schoolId") int schoolId,@Query("startDate") String startDate, @Query("endDate") String endDate);

    /**
     * startDate and endDate are longs sent as decimal digits, unlike the string dates elsewhere.
     */
    @GET("/rest/getCurriculumBySchoolIdAndDate.do")
    List<Curriculum> getCurriculumBySchoolIdAndDate(@Query("schoolId")int schoolId,@Query("startDate")long startDate,@Query("endDate")long endDate);

    /**
     * Returns a primitive double, so a null reply throws instead of yielding 0.0.
     */
    @GET("/rest/getIncomeFeeByDate.do")
    double getIncomeFeeByDate(@Query("schoolId")int schoolId,@Query("startDate") String startDate,@Query("endDate") String endDate);

    /**
     * The raw List is expanded element by element into repeated sccIds parameters, each turned
     * into text with String.valueOf.
     */
    @GET("/rest/checkAuditionCurriculumIsDone.do")
    String checkAuditionCurriculumIsDone(@Query("sccIds") List sccIds);

    /**
     * Takes a KoclaOrderQuery body.
     */
    @POST("/rest/pagedTbApplication.do")
    PageResult<TbApplication> pagedTbApplication(@Body KoclaOrderQuery koclaOrderQuery);

    /**
     * A POST with appId in the query.
     */
    @POST("/rest/getTbApplicationById.do")
    TbApplication getTbApplicationById(@Query("appId") int appId);

    @GET("/rest/getCurriculumVoByTbApplicationId.do")
    List<CurriculumVo> getCurriculumVoByTbApplicationId(@Query("appId") int appId);

    /**
     * A POST with curcId in the query.
     */
    @POST("/rest/getCourseViewsByCurcId.do")
    CourseView getCourseViewsByCurcId(@Query("curcId")int curcId);

    /**
     * Returns the saved application directly.
     */
    @POST("/rest/saveTbApplication.do")
    TbApplication saveTbApplication(@Body TbApplication tbApplication);

    /**
     * appId is in the query and the curricula are the body. The primitive boolean return fails on
     * a null reply.
     */
    @POST("/rest/removeCurriculumAndTbAppRelationByAppId.do")
    boolean removeCurriculumAndTbAppRelationByAppId(@Query("appId") int appId,@Body List<CurriculumVo> curcList);

    /**
     * A POST that only reads, with mccId as a string in the query.
     */
    @POST("/rest/getMonthCurriculumBymccId.do")
    ExecuteResult<MonthCurriculum> getMonthCurriculumBymccId(@Query("mccId")String mccId);


    /**
     * Keyed only by schoolId.
     */
    @GET("/rest/findAllUserInStudentBySchoolId.do")
    List<User> findAllUserInStudentBySchoolId(@Query("schoolId") int schoolId);

    /**
     * Map body returning a MybatisPage of untyped rows.
     */
    @POST("/rest/pagesByArrangeRecord.do")
    MybatisPage<Map<String, Object>> pagesByArrangeRecord(@Body Map<String, Object> map);

    /**
     * Map body returning a MybatisPage of untyped rows.
     */
    @POST("/rest/pagesByRetreatClass.do")
    MybatisPage<Map<String, Object>> pagesByRetreatClass(@Body Map<String, Object> map);

    /**
     * Map body returning a MybatisPage of untyped rows.
     */
    @POST("/rest/pageExitClassRefundList.do")
    MybatisPage<Map<String, Object>> pageExitClassRefundList(@Body Map<String, Object> map);

    /**
     * courseType is an int here, not the CourseType enum used by getClassViewsBySchoolIdAndType.
     */
    @POST("/rest/getCurriculumRecordDetail.do")
    List<Map<String, Object>> getCurriculumRecordDetail(@Query("reportId") int reportId, @Query("courseType") int courseType);

    /**
     * The argument relationId is sent as retreatId.
     */
    @POST("/rest/getCurriculumSurplusDetailForBack.do")
    List<Map<String, Object>> getCurriculumSurplusDetailForBack(@Query("retreatId") int relationId);

    /**
     * relationId is a String.
     */
    @POST("/rest/listOperationRecordByRelationId.do")
    ExecuteResult<List<OperationRecord>> listOperationRecordByRelationId(@Query("relationId") String relationId);

    /**
     * Keyed only by schoolId.
     */
    @GET("/rest/findStudentBySchoolId.do")
    List<Student> findStudentBySchoolId(@Query("schoolId") int schoolId);


    /**
     * Returns plain strings, one per entry.
     */
    @GET("/rest/getStudentNameAndGuardContact1BySchooId.do")
    List<String> getStudentNameAndGuardContact1BySchooId(@Query("schoolId") int schoolId);

    /**
     * The Java name drops the pay prefix that the path carries, and userId rides in the query.
     */
    @POST("/rest/paySaveAuditionOrder.do")
    AuditionOrderVo saveAuditionOrder(@Body AuditionOrderVo auditionOrderVo,@Query("userId")int userId);

    /**
     * The Java name drops the pay prefix that the path carries.
     */
    @POST("/rest/paydeleteStudentCurr.do")
    AuditionOrderVo deleteStudentCurr(@Body AuditionOrderVo auditionOrderVo);
    /**
     * Paging values travel in the PageRequest body.
     */
    @POST("/rest/pagedStudentsOverDraftWarn.do")
    PageResult<Student> pagedStudentsOverDraftWarn(@Body PageRequest request);

    /**
     * Sends no parameters.
     */
    @GET("/rest/getCourseGradeGroupByCourse.do")
    List<Course> getCourseGradeGroupByCourse();

    /**
     * Sends no parameters.
     */
    @GET("/rest/getCourseSubjectGroupByCourse.do")
    List<Course> getCourseSubjectGroupByCourse();

    /**
     * A POST with a map body, unlike the GET getCurriculumIncomeGroupByClassId.
     */
    @POST("/rest/getCurriculumIncomeGroupByClass.do")
    List<StudentCourse> getCurriculumIncomeGroupByClass(@Body Map<String,Object> map);

    /**
     * Boxed Integer inputs are omitted when null, while the primitive int return fails on a null
     * reply.
     */
    @GET("/rest/checkStudentAlreadlyCreate.do")
    int checkStudentAlreadlyCreate(@Query("studentId") Integer studentId, @Query("schoolId")Integer schoolId);

    /**
     * A GET whose endpoint updates state and returns a primitive int.
     */
    @GET("/rest/updateStudentState.do")
    int updateStudentState(@Query("studentId")int studentId,@Query("schoolId")int schoolId);

    /**
     * Served under /chart/ rather than /rest/, with data as a free string.
     */
    @GET("/chart/exportExcelData.do")
    List<Map<String, Object>> exportExcelData(@Query("startDate") String startDate, @Query("endDate") String endDate, @Query("data") String data);

    /**
     * Also under /chart/.
     */
    @GET("/chart/classSurveyCs2.do")
    Map<String, Object> classSurveyCs2(@Query("schoolId") int schoolId);

    /**
     * isSelf is sent under the capitalised key IsSelf; query names are case-sensitive, so the case
     * must match the server.
     */
    @GET("/rest/getStudentVouchers.do")
    List<ErpVoucherInfo> getStudentVouchers(@Query("classId") int classId, @Query("familyAccount") String familyAccount, @Query("IsSelf") int isSelf);

    /**
     * Takes the same class and familyAccount inputs as getStudentVouchers, without IsSelf.
     */
    @GET("/rest/getStudentAdvanceVouchersMoney.do")
    List<ErpVoucherInfo> getStudentAdvanceVouchersMoney(@Query("classId") int classId, @Query("familyAccount") String familyAccount);

    /**
     * Sends no parameters, and the primitive int return fails on a null reply.
     */
    @GET("/rest/checkCropIsJoin.do")
    int checkCropIsJoin();

    /**
     * Sends no parameters, and the primitive int return fails on a null reply.
     */
    @GET("/rest/getCropId.do")
    int getCropId();

    /**
     * Shares the orderInfoWd path prefix with updateStudentClassByWd, and takes a map body.
     */
    @POST("/rest/orderInfoWd/queryOrderInfoWdList.do")
    MybatisPage<OrderInfoWd> queryOrderInfoWdList(@Body Map<String,Object> map);



}
