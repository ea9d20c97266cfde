/*
 * Mutable record for one icon, with fields named like the ort_icons and ort_purchase columns.
 */
package com.dalbero;

import java.util.Date;

public class OrtIcon {

	public String icon_key;
	public String icon_name;
	public String icon_description;
	public Date icon_date;
	public String icon_day_title;
	public int icon_product, icon_order, icon_type;
	public String purchase_id;
	
}
