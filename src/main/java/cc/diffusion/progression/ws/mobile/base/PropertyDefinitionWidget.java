/*
 * Widget kinds for displaying or editing a property value, one enum constant per kind.
 */
package cc.diffusion.progression.ws.mobile.base;

public enum PropertyDefinitionWidget {

	 TEXT
	, PHONE
	, EMAIL
	, DATE
	, INTEGER
	, FLOAT
	, TEXTAREA
	, MULTIPLE
	, OPTIONS
	, DATETIME
	, BOOLEAN
	, TIME
	, ENTITY
	, META_OPTIONS
	, CURRENCY
	, LIST;	
}
