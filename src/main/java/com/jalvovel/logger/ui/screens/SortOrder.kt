/*
 * The two directions a sort can run, ascending or descending.
 */
package com.jalvovel.logger.ui.screens

public enum class SortOrder {
  ASCENDING,
  DESCENDING,
}
