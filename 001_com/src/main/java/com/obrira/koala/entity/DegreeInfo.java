/*
 * Value holder for a student's degree record: discount, total class hours, amount, per-hour price,
 * remark and course name, plus a link to the Student. The amounts are stored as given; nothing
 * here derives the money from the price and the hours. Besides the empty constructor, one
 * constructor sets only the student and another sets every field except the student.
 */
package com.obrira.koala.entity;

public class DegreeInfo {

    private int       degreeId;        // 学位信息ID
    private double    degreeDiscount;  // 学位优惠
    private int       degreeClassRum;  // 学位总课时
    private double    degreeMoney;     // 学位金额
    private double    degreePrice;     // 学位课时单价
    private String    remark;          // 其他备注
    private String    courseName;      // 课程名称
    private Student   student;         // 学员对象

    /**
     * The field is an int, so it is 0 until set, and the boxed Integer returned here is never
     * null.
     */
    public Integer getDegreeId() {
        return degreeId;
    }

    public void setDegreeId(int degreeId) {
        this.degreeId = degreeId;
    }

    public double getDegreeDiscount() {
        return degreeDiscount;
    }

    public void setDegreeDiscount(double degreeDiscount) {
        this.degreeDiscount = degreeDiscount;
    }

    public int getDegreeClassRum() {
        return degreeClassRum;
    }

    public void setDegreeClassRum(int degreeClassRum) {
        this.degreeClassRum = degreeClassRum;
    }

    public double getDegreeMoney() {
        return degreeMoney;
    }

    public void setDegreeMoney(double degreeMoney) {
        this.degreeMoney = degreeMoney;
    }

    public double getDegreePrice() {
        return degreePrice;
    }

    public void setDegreePrice(double degreePrice) {
        this.degreePrice = degreePrice;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public Student getStudent() {
        return student;
    }

    public void setStudent(Student student) {
        this.student = student;
    }

    /**
     * 有参构造方法
     * 
     * @param student
     */
    public DegreeInfo(Student student) {
        // Leaves every number at 0 and both strings null.
        super();
        this.student = student;
    }

    /**
     * 无参构造方法
     */
    public DegreeInfo() {}

    /**
     * 有参构造方法
     * 
     * @param degreeId
     * @param degreeDiscount
     * @param degreeClassRum
     * @param degreeMoney
     * @param degreePrice
     * @param remark
     * @param courseName
     */
    public DegreeInfo(int degreeId, double degreeDiscount, int degreeClassRum,
                      double degreeMoney, double degreePrice, String remark,
                      String courseName) {
        // Leaves student null; call setStudent afterwards when the link is needed.
        super();
        this.degreeId = degreeId;
        this.degreeDiscount = degreeDiscount;
        this.degreeClassRum = degreeClassRum;
        this.degreeMoney = degreeMoney;
        this.degreePrice = degreePrice;
        this.remark = remark;
        this.courseName = courseName;
    }
}
