package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 *   product_category content provider uri - columns.
 *
 */

public final class CategoryColumns implements BaseColumns {
  /** The Constant contentUri. */
  public static final Uri contentUri = Uri.withAppendedPath(ShopBerryProvider.CONTENT_URI, "product_categories");

  /** The Constant defaultUri. */
  public static final Uri defaultUri = Uri.withAppendedPath(contentUri, "default");

  /** The Constant titleProjection. */
  public static final String[] titleProjection = { BaseColumns._ID, CategoryColumns.CATEGORY_TITLE };

  /** The Constant codeProjection. */
  public static final String[] codeProjection = { BaseColumns._ID, CategoryColumns.CATEGORY_CODE };

  /** The Constant fullProjection. */
  public static final String[] fullProjection = {BaseColumns._ID, CategoryColumns.CATEGORY_TITLE, CategoryColumns.SYSTEM_TYPE, CategoryColumns.HIDDEN_CATEGORY};

  /** The Constant projectionMap. */
  public static final HashMap projectionMap = new HashMap<>();

  static {
    // Each bare name maps to its product_category-qualified name, so it stays unambiguous beside
    // the product columns of the same name, such as system_type. The later constants are
    // compile-time constants, so using them here is fine.
    projectionMap.put(CategoryColumns._ID, "product_category." + CategoryColumns._ID);
    projectionMap.put(CategoryColumns.CATEGORY_TITLE, "product_category." + CategoryColumns.CATEGORY_TITLE);
    projectionMap.put(CategoryColumns.SYSTEM_TYPE, "product_category." + CategoryColumns.SYSTEM_TYPE);
    projectionMap.put(CategoryColumns.CATEGORY_CODE, "product_category." + CategoryColumns.CATEGORY_CODE);
    projectionMap.put(CategoryColumns.HIDDEN_CATEGORY, "product_category." + CategoryColumns.HIDDEN_CATEGORY);
  }

  /* Column Names */
  /** The Constant CATEGORY_TITLE: column name for category title. */
  public static final String CATEGORY_TITLE = "category_title";

  /** The Constant CATEGORY_CODE: column name for category code. */
  public static final String CATEGORY_CODE = "category_code";

  /** The Constant SYSTEM_TYPE: column name for system type. */
  public static final String SYSTEM_TYPE = "system_type";

  /** The Constant HIDDEN_CATEGORY: column name for hidden category. */
  public static final String HIDDEN_CATEGORY = "hidden_category";

  /**
   * category_code is not in fullProjection; only codeProjection returns it.
   */
  public static final String[] idProjection = { CategoryColumns._ID };
}
