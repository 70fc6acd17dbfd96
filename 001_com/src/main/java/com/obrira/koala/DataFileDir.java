/*
 * Builds relative file paths under the "data" folder for user, student, role and charge images;
 * each call returns a new string and touches no file. Only the role face path reads shared state:
 * the logged-in role held by the launcher.
 */
package com.obrira.koala;

import com.obrira.koala.entity.AppRole;
import com.obrira.koala.entity.User;

public class DataFileDir {

    public static final String DATA_DIR = "data";

    /**
     * 获取用户头像文件路径
     *
     * @param userId
     */
    public static String getUserFaceDir(int userId) {
        StringBuffer path = new StringBuffer(DATA_DIR + "/user/");
        path.append(userId + "/");
        return path.toString();
    }

    /**
     * 获取学生头像文件路径
     *
     * @param studentId
     */
    public static String getStudentFaceDir(int studentId) {
        StringBuffer path = new StringBuffer(DATA_DIR + "/student/");
        path.append(studentId + "/");
        return path.toString();
    }

    /**
     * 获取消费图片 文件路径
     */
    public static String getChargeImageDir() {
        StringBuffer path = new StringBuffer(DATA_DIR + "/chargeImage/");
        return path.toString();
    }

    /**
     * 获取角色头像文件路径
     */
    public static String getRoleFaceDir(User user) {
        StringBuffer path = new StringBuffer(DATA_DIR).append("/");
        AppRole role = SchoolLauncher.getRole();
        // The role name must contain "_". The part after the first one, up to its first ".", names
        // the image, so "a_b.c" with a user whose isSex is true gives "data/b_1.png".
        String imageFister = role.getRoleName().split("_")[1];
        path.append(imageFister.split("\\.")[0]);
        path.append("_").append(user.isSex() ? "1" : "0").append(".png");
        return path.toString();
    }
}
