/*
 * Defines string constants that name logging events, grouped by module: local package checks and
 * downloads, the log pipeline itself, log encryption, dynamic app configuration and a SQLite
 * layer. Each group opens with a constant holding the module name, followed by the event names of
 * that module. In the local package, log, encryption and configuration groups, every event value
 * begins with its module string and an underscore.
 */
package com.evsafen.sdk.uelog;

/**
 * The class holds only static String constants. Renaming a constant affects only Java references,
 * while changing a value changes the event name recorded in the logs.
 */
public class UeLogEventNames {

    /**
     * 公用Localpackage 公共组件埋点点位
     */

    public static final String LOCAL_PACKAGE = "localpackage";
    // 压缩包MD5校验失败
    public static final String LOCAL_PACKAGE_FILE_MD5_FAILED = "localpackage_packagefile_md5checkfailed";
    // 已安装文件被修改
    public static final String LOCAL_PACKAGE_RUNNING_FILE_MODIFIED = "localpackage_runningfile_modified";
    // 差分包MD5校验失败
    public static final String LOCAL_PACKAGE_DOWNLOAD_MD5_FAILED_PATCH = "localpackage_download_md5checkfailed_patch";
    // 全量包MD5校验失败
    public static final String LOCAL_PACKAGE_DOWNLOAD_MD5_FAILED_FULL = "localpackage_download_md5checkfailed_full";
    // 源请求线上打点
    public static final String LOCAL_PACKAGE_SOURCE_REQUEST_ONLINE = "localpackage_source_requestonline";
    // 检查更新返回结果错误
    public static final String LOCAL_PACKAGE_CHECK_UPDATE_ERROR = "localpackage_checkupdate_resulterror";
    // 全量包下载打点
    public static final String LOCAL_PACKAGE_DOWNLOAD_FULL_URL = "localpackage_download_fullurl";
    // 断点续传失败
    public static final String LOCAL_PACKAGE_DOWNLOAD_BREAKPOINT_OUT = "localpackage_download_breakpointout";

    //
    // UELOG 模块
    //
    public static final String UELOG = "uelog";
    // 日志丢失
    public static final String UELOG_LOG_LOST = "uelog_log_lost";
    // 日志超过1M
    public static final String UELOG_LOGSIZE_EXCEED_1M = "uelog_logsize_exceed1M";
    // 存储空间满
    public static final String UELOG_STORAGE_NO_SPACE = "uelog_storage_havenospace";

    //
    // UELOG 加解密模块
    //
    public static final String ENCRYPT = "encrypt";
    // 解密失败
    public static final String ENCRYPT_DECRYPT_ERROR = "encrypt_descrypt_error";
    // 加密失败
    public static final String ENCRYPT_ENCRYPT_ERROR = "encrypt_encrypt_error";

    //
    // 动态配置模块
    //
    public static final String APPCONFIG = "appconfig";
    // 更新配置时json格式错误
    public static final String APPCONFIG_UPDATE_NOT_JSON = "appconfig_updateappconfig_notjson";

    /**
     * sqlite
     */

    public static final String EVSAFEN_SQLITE= "woempexsqlite";

    // upgrade 版本错误
    public static final String EVSAFEN_SQLITE_UPGRADE_VERSION_ERROR = "wormpexsqlite_upgrade_version_error";
    // 打开数据库时候的version 错误
    public static final String EVSAFEN_SQLITE_OPEN_VERSION_ERROR = "wormpexsqlite_open_version_error";
    // 数据库文件损坏
    public static final String EVSAFEN_SQLITE_FILE_BROKEN = "wormpexsqlite_file_broken";
    // 数据库内创建目录失败
    public static final String EVSAFEN_SQLITE_CREATE_DIR_FAILED = "wormpexsqlite_createdirectory_failed";
    // 数据库文件无法打开
    public static final String EVSAFEN_SQLITE_OPEN_UNABLE = "wormpexsqlite_open_unable";
}
