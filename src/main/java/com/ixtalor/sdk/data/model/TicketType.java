/*
 * Lists ticket states (unused, used, expired), each with its integer code in mode.
 */
package com.ixtalor.sdk.data.model;

public enum TicketType {
  /**
   * 未使用
   */
  UNUSED(1),
  /**
   * 已使用
   */
  USED(2),
  /**
   * 已过期
   */
  EXPIRED(3),
  ;
  public final int mode;

  TicketType(int mode) {
    this.mode = mode;
  }

}
