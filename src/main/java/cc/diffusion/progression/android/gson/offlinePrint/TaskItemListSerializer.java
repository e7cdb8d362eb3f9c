/*
 * Builds the printable billing section of a task as a JSON object with "items", "subtotal",
 * "taxes" and "total". serializeItems writes each task item with its tax config ref, its
 * type-rendered properties and the product details from serializeProduct. serializeTaxTotals lists
 * each tax of the task's tax configuration with its matching amount from the list. The task field
 * supplies that configuration, so setTask has to be called before the item list of a different
 * task is serialized.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class TaskItemListSerializer implements JsonSerializer<TaskItemList> {

	private ProgressionDao dao;
	private Activity activity;
	private Task task;
	/**
	 * The serializer is called directly, not through the context, so tax config refs get its
	 * fetch-and-expand treatment whatever is registered for RecordRef.
	 */
	private RecordRefSerializer recordRefSerializer;
	private GsonBuilder gsonBuilder;


	public TaskItemListSerializer(GsonBuilder builder, Activity activity,ProgressionDao dao, Task task){
		this.dao = dao;
		this.task=task;
		this.activity=activity;
		this.gsonBuilder=builder;
		this.recordRefSerializer = new RecordRefSerializer(activity,gsonBuilder);
	}
	
	public void setTask(Task task){
		this.task=task;
	}
	
	@Override
	public JsonElement serialize(TaskItemList src, Type typeOfSrc, JsonSerializationContext context) {
		
		JsonObject ret = new JsonObject();
		ret.add("items", serializeItems(src,context));
		ret.addProperty("subtotal", src.getSubTotal());
		ret.add("taxes", serializeTaxTotals(src));
		ret.addProperty("total", src.getTotal());
		
		return ret;
	}
	
	private JsonElement serializeItems(TaskItemList itemList, JsonSerializationContext context){
		
		JsonArray ret = new JsonArray();
		if(itemList.getTaskItems() != null){
			// Each record is cast to TaskItem, so a list holding any other record type throws
			// ClassCastException.
			for (Record item : itemList.getTaskItems().getRecord()) {
	
				TaskItem itm = (TaskItem) item;
				JsonObject jsonItem = new JsonObject();
				
				jsonItem.addProperty("uid", itm.getUID());
				jsonItem.addProperty("quantity", itm.getQuantity());
				jsonItem.addProperty("quantityConfirmed", itm.getQuantityConfirmed());
				jsonItem.addProperty("label", itm.getLabel());
				jsonItem.addProperty("rebate", itm.getRebate());
				jsonItem.addProperty("price", itm.getPrice());
				jsonItem.addProperty("taxable", itm.isTaxable());
				jsonItem.addProperty("total", itm.getTotal());
				
				if(itm.getTaxConfigRef()!=null){
					// TaxConfig.class is passed only as typeOfSrc, which
					// RecordRefSerializer.serialize does not read.
					jsonItem.add("taxConfigRef", recordRefSerializer.serialize(itm.getTaxConfigRef(),TaxConfig.class,context));
				}
				
				// Properties are rendered against the item's TaskItemType, which is loaded through
				// the DAO once per item.
				jsonItem.add("properties", RecordsUtils.arrayOfPropertyToJson(activity,itm.getProperties(),(TaskItemType) dao.get(itm.getTaskItemTypeRef())));
				
				// "product" is always written; it is an empty object when the item has no product
				// ref or the product cannot be loaded.
				jsonItem.add("product", serializeProduct(itm));
				
				ret.add(jsonItem);
			}
		}
		
		return ret;
	}
	
	private JsonObject serializeProduct(TaskItem itm) {
		
		JsonObject ret = new JsonObject();
		if (itm.getProductRef() != null) {
			
			Product prod = (Product) dao.get(itm.getProductRef());
			if (prod != null) {
				
				ret.addProperty("code", prod.getCode());
				ret.addProperty("price", prod.getPrice());
				ret.addProperty("label", prod.getLabel());
				ret.addProperty("description",prod.getDescription());
				
				ProductType prt = (ProductType) dao.get(prod.getTypeRef());
				// Product properties are added only when the product has properties and its
				// ProductType loads; code, price, label and description are written either way.
				if (prod.getProperties() != null && prt != null) {
					ret.add("properties",RecordsUtils.arrayOfPropertyToJson(activity, prod.getProperties(), prt));
				}
			}
		}


		return ret;
	}
	
	private JsonArray serializeTaxTotals(TaskItemList itm){
		
		JsonArray ret = new JsonArray();

		// Taxes come from the task's TaxConfig, not from the list. A task with no tax config ref,
		// or one whose config cannot be loaded, gives an empty "taxes" array even when the list
		// holds tax amounts.
		TaxConfig config = (task.getTaxConfigRef() != null ?(TaxConfig) dao.get(task.getTaxConfigRef()) : null);
		if(config!=null && config.getTaxes()!=null){
			for (Record tax : config.getTaxes().getRecord()) {

				Tax txBean = (Tax) tax;
				JsonObject txBeanJSON = new JsonObject();
				txBeanJSON.addProperty("label", txBean.getLabel());
				txBeanJSON.addProperty("percent", txBean.getPercent());
				txBeanJSON.addProperty("number", txBean.getTaxNumber());
				// Defaulting to 0 keeps every configured tax in the output even when no amount
				// matches it.
				txBeanJSON.addProperty("amount", 0);

				if (itm.getTaxAmounts() != null) {
					for (Record taxAmountRct : itm.getTaxAmounts().getRecord()) {
						TaxAmount taxAmount = (TaxAmount) taxAmountRct;

						// An amount matches when its taxRef equals a ref freshly built from the
						// tax, and the first match wins. For example, with taxes A and B and an
						// amount only for B, A shows 0 and B shows its amount.
						if (RecordsUtils.createRecordRef(txBean).equals(taxAmount.getTaxRef())) {
							txBeanJSON.addProperty("amount",taxAmount.getAmount());
							break;
						}
					}
				} else {
					txBeanJSON.addProperty("amount", 0);
				}

				ret.add(txBeanJSON);
			}
		}
		
		return ret;
	}
}
