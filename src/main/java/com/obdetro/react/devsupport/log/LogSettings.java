/*
 * A Serializable contract for log configuration: a flag for whether ordinary logs print, and a map
 * from each log tag name to whether that tag is shown.
 */
package com.obdetro.react.devsupport.log;

import com.evsafen.common.annotation.GeneratedAnnotation;

import java.io.Serializable;
import java.util.Map;

/**
 * 日志相关的配置信息
 */
@GeneratedAnnotation
public interface LogSettings extends Serializable {

  /**
   * 是否打印普通日志
   */
  boolean isCanPrintLog();

  /**
   * 设置是否可以打印日志
   */
  void setCanPrintLog(boolean canPrintLog);

  /**
   * 返回日志打印的过滤的map
   */
  Map<String, Boolean> getLogFilterMap();

  void setLogFilterMap(Map<String, Boolean> logFilterMap);

}
