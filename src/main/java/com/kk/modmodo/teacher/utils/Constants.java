package com.kk.modmodo.teacher.utils;

import android.os.Environment;

/**
 * 接口地址和本地文件路径。
 */
public class Constants {

    /** GET orderId: 该订单的聊天token和家长的聊天id */
    public static final String USER_TOKEN_FULL = "https://server.example/kkServer20/im/teacher/token/order";
    /** POST tid, orderId, state: 打开/关闭与家长的聊天 */
    public static final String CHAT_SWITCH = "https://server.example/kkServer20/im/teacher/chat/switch";
    /** GET: 家长的评分, 调用方直接接上"orderId=" */
    public static final String GET_START = "https://server.example/kkServer20/homework/order/star?";
    /** POST tid, orderId, msgType, msg或file: 发消息 */
    public static final String SEND_MSG = "https://server.example/kkServer20/im/teacher/msg";
    /** POST multipart: 替学生上传作业 */
    public static final String USER_HOMEWORK_FULL = "https://server.example/kkServer20/homework/user/order/full";
    /** 学生的批改老师, %s为家长id */
    public static final String USER_GET_STUDENT_TEACHER = "https://server.example/kkServer20/user/%s/teachers";

    /** 应用在SD卡上的目录 */
    private static final String SD_PATH_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/kk_teacher/";

    /** 批改作业时拍的、裁剪的图片(目录, 以/结尾; 退出时删除) */
    public static final String SD_PATH_CHECKHOMEWORK_IMG = SD_PATH_ROOT + "checkhomework/img/";
    /** 批改作业时录的语音(目录, 以/结尾; 退出时删除) */
    public static final String SD_PATH_CHECKHOMEWORK_VOICE = SD_PATH_ROOT + "checkhomework/voice/";
    /** 头像: 拍照的文件 */
    public static final String SD_PATH_AVATAR_CAMERA = SD_PATH_ROOT + "avatar/camera.jpg";
    /** 头像: 裁剪后的文件(与拍照的文件同一目录) */
    public static final String SD_PATH_AVATAR_CROP = SD_PATH_ROOT + "avatar/crop.jpg";
    /** 教师资格证: 拍照的文件 */
    public static final String SD_PATH_CERT_CAMERA = SD_PATH_ROOT + "cert/camera.jpg";
}
