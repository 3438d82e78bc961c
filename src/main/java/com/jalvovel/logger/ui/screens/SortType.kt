/*
 * The two fields a sort can key on, name or creation time.
 */
package com.jalvovel.logger.ui.screens

public enum class SortType {
  NAME,
  CREATED_AT,
}
