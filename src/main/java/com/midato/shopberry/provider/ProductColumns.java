/*
 * Describes the products content URIs and column names for the provider, with projection maps that
 * rewrite requested column names into table-qualified SQL and several projections for list,
 * barcode, favorites, photo, search and count queries. The map entries for category title and code
 * point at product_category, so queries built with projectionMap expect that table joined with
 * product. A second map serves search suggestions by aliasing product columns to the search
 * manager's suggestion column names. The class also carries instance fields with getters and
 * setters for price, names, barcode and description.
 */
package com.midato.shopberry.provider;

import android.app.SearchManager;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * BaseColumns is implemented, but _ID is declared again below with the same "_id" value, so
 * ProductColumns._ID hides the inherited constant.
 */
public final class ProductColumns implements BaseColumns {

  /** The Constant contentUri. */
  public static final Uri contentUri = Uri.withAppendedPath(ShopBerryProvider.CONTENT_URI, "products");

  /** The Constant filterFullMatchUri. */
  public static final Uri filterFullMatchUri = Uri.withAppendedPath(contentUri, "filter_full_match");
  
  /** The Constant categoriesUri. */
  public static final Uri categoriesUri = Uri.withAppendedPath(contentUri, "categories");
  
  /** The Constant favoritesUri. */
  public static final Uri favoritesUri = Uri.withAppendedPath(contentUri, "favorites");

  /** The Constant defaultProjection. */
  public static final String[] defaultProjection = {
	ProductColumns._ID,
    ProductColumns.PRODUCT_NAME,
    ProductColumns.PHOTO_NAME,
    ProductColumns.PHOTO_ID,
    ProductColumns.QUANTITY,
    ProductColumns.UNIT_PRICE,
    ProductColumns.PRICE,
    ProductColumns.MEASURE
  };

  public static final String[] searchProjection = {ProductColumns._ID, ProductColumns.PRODUCT_NAME};
  /** The Constant idProjection. */
  public static final String[] idProjection = {ProductColumns._ID};

  /** The Constant projectionMap. */
  public static final HashMap projectionMap = new HashMap<>();
  
  static {
    // Every column name used here is a compile-time constant String declared at the end of the
    // class, which lets these static blocks use it before its declaration.
    projectionMap.put(ProductColumns._ID, "product." + ProductColumns._ID);
    projectionMap.put(ProductColumns.PRODUCT_NAME, "product." + ProductColumns.PRODUCT_NAME);
    projectionMap.put(ProductColumns.NORMALIZED_NAME, "product." + ProductColumns.NORMALIZED_NAME);
    // FAVORITE is private, yet its value "favorites" still reaches callers through this map and
    // the public projections, as do the other private names.
    projectionMap.put(ProductColumns.FAVORITE, "product." + ProductColumns.FAVORITE);
    projectionMap.put(ProductColumns.MEASURE, "product." + ProductColumns.MEASURE);
    projectionMap.put(ProductColumns.BOUGHT_COUNT, "product." + ProductColumns.BOUGHT_COUNT);
    projectionMap.put(ProductColumns.PHOTO_ID, "product." + ProductColumns.PHOTO_ID);
    projectionMap.put(ProductColumns.PHOTO_NAME, "product." + ProductColumns.PHOTO_NAME);
    projectionMap.put(ProductColumns.SYSTEM_TYPE, "product." + ProductColumns.SYSTEM_TYPE);
    projectionMap.put(ProductColumns.CATEGORY, "product." + ProductColumns.CATEGORY);
    projectionMap.put(ProductColumns.BARCODE_ID, "product." + ProductColumns.BARCODE_ID);
    projectionMap.put(ProductColumns.PRODUCT_CODE, "product." + ProductColumns.PRODUCT_CODE);
    projectionMap.put(ProductColumns.UNIT_PRICE, "product." + ProductColumns.UNIT_PRICE);
    projectionMap.put(ProductColumns.PRICE, "product." + ProductColumns.PRICE);
    projectionMap.put(ProductColumns.QUANTITY, "product." + ProductColumns.QUANTITY);
    // Category title and code map to product_category rather than product, so a query built with
    // this map must join product_category; the unqualified key is what callers put in a
    // projection.
    projectionMap.put(ProductColumns.CATEGORY_TITLE, "product_category." + ProductColumns.CATEGORY_TITLE);
    projectionMap.put(ProductColumns.CATEGORY_CODE, "product_category." + ProductColumns.CATEGORY_CODE);
    // This key is itself qualified, which lets a caller ask for the category's _id apart from the
    // product's _id that the plain _id key maps to.
    projectionMap.put("product_category." + CategoryColumns._ID, 
    				  "product_category." + CategoryColumns._ID);
  }

  /** The Constant listProjection. */
  public static final String[] listProjection = {
    ProductColumns._ID,
    ProductColumns.PRODUCT_NAME,
    ProductColumns.PHOTO_NAME,
    ProductColumns.PHOTO_ID,
    ProductColumns.MEASURE,
    ProductColumns.FAVORITE,
    ProductColumns.SYSTEM_TYPE,
    ProductColumns.CATEGORY,
    ProductColumns.QUANTITY,
    ProductColumns.UNIT_PRICE,
    ProductColumns.PRICE,
    ProductColumns.CATEGORY_TITLE
  };

  /** The Constant barcodeProjection. */
  public static final String[] barcodeProjection = {
    ProductColumns._ID,
    ProductColumns.PRODUCT_NAME,
    ProductColumns.PHOTO_NAME,
    ProductColumns.PHOTO_ID,
    ProductColumns.BARCODE_ID
  };

  /** The Constant favoritesProjection. */
  public static final String[] favoritesProjection = {
    ProductColumns._ID,
    ProductColumns.PRODUCT_NAME,
    ProductColumns.PHOTO_NAME,
    ProductColumns.PHOTO_ID,
    ProductColumns.FAVORITE,
    ProductColumns.SYSTEM_TYPE,
    ProductColumns.CATEGORY_TITLE
  };

  /** The Constant countByCategoryProjection. */
  public static final String[] countByCategoryProjection = {ProductColumns.CATEGORY_TITLE, BaseColumns._COUNT};
  
  /** The ProjectionMap used when getting suggestions from autocomplete searches */
  public static final HashMap suggestProjectionMap;
  
  static {
	  // Each value is an SQL expression with an alias, so the cursor's columns carry the
	  // suggestion names; asking for SUGGEST_COLUMN_TEXT_1, for example, yields product_name AS
	  // that name.
	  suggestProjectionMap = new HashMap<>();
	  // TEXT_1 gets the product name and TEXT_2 the category title, the two lines shown for each
	  // suggestion.
	  suggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, ProductColumns.PRODUCT_NAME + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
	  suggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, ProductColumns.CATEGORY_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
	  suggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "product." + ProductColumns._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
	  // The suggestion cursor still needs an _id column, and this entry supplies it qualified with
	  // product.
	  suggestProjectionMap.put(ProductColumns._ID, "product." + ProductColumns._ID);
	  suggestProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, "product." + ProductColumns.PRODUCT_NAME + " AS " +SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
  }
  
  /** The projection used when getting suggestions from autocomplete searches */
  public static final String[] suggestProjection = {
	  ProductColumns._ID,
	  SearchManager.SUGGEST_COLUMN_TEXT_1, 
	  SearchManager.SUGGEST_COLUMN_TEXT_2, 
	  SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
	  SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
  };

  /** The Constant photoProjection. */
  public static final String[] photoProjection = {
	ProductColumns._ID,
    ProductColumns.PRODUCT_NAME,
    ProductColumns.PHOTO_NAME,
    ProductColumns.PHOTO_ID,
    ProductColumns.FAVORITE
  };

  /**
   * The instance fields hold one product's values apart from the static column constants; the
   * strings stay null and the price 0.0 until set.
   */
  public final String getPhotoName() {
    return photoName;
  }

  /**
   * The price is stored as given, with no rounding or range check.
   */
  public final void setPrice(double pPrice) {
    price = pPrice;
  }

  public final void setPhotoName(String pPhotoName) {
    photoName = pPhotoName;
  }

  public final String getCategoryTitle() {
    return categoryTitle;
  }

  public final void setCategoryTitle(String pCategoryTitle) {
    categoryTitle = pCategoryTitle;
  }

  public final String getProductName() {
    return productName;
  }

  public final void setProductName(String pProductName) {
    productName = pProductName;
  }

  /**
   * Returns 0.0 if setPrice was never called.
   */
  public final double getPrice() {
    return price;
  }

  public final String getBarcode() {
    return barcode;
  }

  public final void setBarcode(String pBarcode) {
    barcode = pBarcode;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String pDescription) {
    description = pDescription;
  }

  /** The price of the product. */
  private double price;

  /** The category title of the product. */
  private String categoryTitle;

  /** The product name. */
  private String productName;

  /** The photo name. */
  private String photoName;

  /** The barcode of the product. */
  private String barcode;

  /** The description of the product. */
  private String description;

  /* Column Names */
  public static final String _ID = "_id";

  /** The Constant PRODUCT_NAME. */
  public static final String PRODUCT_NAME = "product_name";

  /** The Constant NORMALIZED_NAME. */
  public static final String NORMALIZED_NAME = "normalized_name";

  /** The Constant FAVORITE. */
  private static final String FAVORITE = "favorites";

  /** The Constant MEASURE. */
  static final String MEASURE = "measure";

  /** The Constant BOUGHT_COUNT. */
  static final String BOUGHT_COUNT = "bought_count";

  /** The Constant PHOTO_ID. */
  private static final String PHOTO_ID = "photo_id";

  /** The Constant PHOTO_NAME. */
  private static final String PHOTO_NAME = "photo_name";

  /** The Constant SYSTEM_TYPE. */
  static final String SYSTEM_TYPE = "system_type";

  /** The Constant CATEGORY. */
  private static final String CATEGORY = "product_category_id";

  /** The Constant BARCODE_ID. */
  static final String BARCODE_ID = "barcode_id";

  /** The Constant PRODUCT_CODE. */
  static final String PRODUCT_CODE = "product_code";

  /** The Constant UNIT_PRICE. */
  private static final String UNIT_PRICE = "unit_price";

  /** The Constant PRICE. */
  static final String PRICE = "price";

  /** The Constant QUANTITY. */
  public static final String QUANTITY = "quantity";

  /** The Constant CATEGORY_TITLE. */
  private static final String CATEGORY_TITLE = "category_title";

  /** The Constant CATEGORY_CODE. */
  static final String CATEGORY_CODE = "category_code";
}
