/*
 * Base screen for task activities: it loads the current human resource on creation, holds the
 * displayed task, and fills the client and node address and primary contact panels and shows or
 * hides them. showAddresses calls initAddressFields once for each record type. That call writes
 * the label, address and contact texts and then runs manageAddressFieldsVisibility, which calls
 * manageContactVisibility. Those visibility checks read back the texts just written, so filling
 * must come first. Two broadcast receivers keep the held task in step with creation and deletion
 * events. The class also offers a barcode product lookup, online or from the local store, and a
 * comment dialog that marks comments read and queues an acknowledgement.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.CancelableJob;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.command.mobile.AcknowledgeCommand;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.util.Date;
import java.util.Locale;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BaseTaskActivity extends ProgressionActivity {

   private static final Logger LOG = Logger.getLogger(BaseTaskActivity.class);

   /**
    * Suffixes joined to "txtClient"/"txtNode" and "rowClient"/"rowNode" to find views by name.
    * "Address" shows the whole address text; the others are read as same-named lower-case
    * properties of the address.
    */
   protected static String[] ADDRESS_FIELDS = {"Address", "Phone", "Fax", "Email"};

   /**
    * Suffixes for the primary contact views, "txtClientPrimaryContact" or "txtNodePrimaryContact"
    * plus a field. Phone, Cell and Fax values carry a letter prefix that manageContactVisibility
    * checks for.
    */
   protected static String[] CONTACT_FIELDS = {"Label", "Address", "Phone", "Cell", "Fax", "Email"};

   /**
    * Human resource of the current user, loaded in onCreate and compared with the task owner in
    * isMainHR.
    */
   protected HumanResource humanResource;

   /**
    * Task shown by the subclass. The address and barcode methods read it directly, so it must be
    * set before they are called.
    */
   protected Task task;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      humanResource = dao.getCurrentHumanResource();
   }

   @Override
   protected void setupBroadcastReceivers() {
      super.setupBroadcastReceivers();
      // Listens for the created-task broadcast, which carries the server id, code and item list id
      // for a task identified by its UID.
      IntentFilter intentFilter =
            new IntentFilter("cc.diffusion.progression.android.ACTION_CREATE_TASK");
      intentFilter.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
      registerManagedReceiver(new BroadcastReceiver() {

         public void onReceive(Context context, Intent intent) {
            // The held task takes the new id, code and item list id, and gets a rebuilt title,
            // only when its UID equals the broadcast's "uid" extra.
            if (task != null && intent.getExtras().getString("uid", "").equals(task.getUID())) {
               task.setId(intent.getExtras().getLong("task_id"));
               task.setCode(intent.getExtras().getString("code"));
               if (task.getTaskItemList() != null) {
                  task.getTaskItemList().setId(intent.getExtras().getLong("task_item_list_id"));
               }
               setTitle(Utils.getTaskTxListNumber(dao, task, BaseTaskActivity.this));
            }
            // Called for every create broadcast, matching or not, so subclasses can react to any
            // newly created task.
            onNewTask(intent);
         }
      }, intentFilter);

      // Listens for delete broadcasts. The message dialog appears only when the deleted record's
      // UID is that of the held task.
      IntentFilter intentFilter3 =
            new IntentFilter("cc.diffusion.progression.android.ACTION_DELETE");
      intentFilter3.addCategory("cc.diffusion.progression.android.OTHER");
      registerManagedReceiver(new BroadcastReceiver() {

         public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String txUID = extras.getString("txUID");
            if (showFilterDeleteTask(txUID)) {
               // go back to tasks list
               showMessageDialog(R.string.taskDeleted, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                     LOG.error("task not found : " + (task != null ? task.getUID() : "??"));
                     // Once the user dismisses the deleted-task message, the screen goes back to
                     // the tasks list.
                     openTasksList(true, false);
                  }
               });
            }
         }
      }, intentFilter3);
   }

   /**
    * True only when a task is held, it has a UID and that UID equals txUID; a null txUID gives
    * false.
    */
   public boolean showFilterDeleteTask(String txUID) {
      return task != null && task.getUID() != null && task.getUID().equals(txUID);
   }

   /**
    * Hook for subclasses, empty here. It runs after the held task, if it matched, has taken its
    * new ids.
    */
   protected void onNewTask(Intent intent) {
   }

   protected void showAddresses() {
      // The address panels are filled only when the company uses specific fields; otherwise both
      // panels are hidden.
      if (dao.isCieUseSpecificField()) {
         initAddressFields(RecordType.CLIENT);
         initAddressFields(RecordType.NODE);

         // Permissions
         if (this instanceof TaskEditActivity) {
            // In the edit screen a panel stays hidden unless the user may both edit that task
            // field and read that entity type. This runs after initAddressFields, so it overrides
            // the visibility set there.
            if (!dao.hasPermission(Permission.edit_tx_client) ||
                !dao.hasEntityPermission("Client", CRUDPermission.read)) {
               findViewById(R.id.clientInfo).setVisibility(View.GONE);
            }
            if (!dao.hasPermission(Permission.edit_tx_node) ||
                !dao.hasEntityPermission("Node", CRUDPermission.read)) {
               findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            }
         }
      } else {
         findViewById(R.id.clientInfo).setVisibility(View.GONE);
         findViewById(R.id.nodeInfo).setVisibility(View.GONE);
      }
   }

   public Task getTask() {
      return task;
   }

   /**
    * Runs at the end of each initAddressFields call, after the texts are set, because it hides
    * rows by reading those texts back. It sets panel visibility by screen type and size, then row
    * visibility by field, then the primary contact rows.
    */
   protected void manageAddressFieldsVisibility() {
      if (this instanceof TaskActivity) {
         // If screen is small, hide entities address if there is no ref
         if (!isLargeLayout()) {
            // On small screens each panel appears only if the task refers to that entity. On large
            // screens both panels show if either reference exists, so they are shown together.
            findViewById(R.id.clientInfo).setVisibility(task.getClientRef() != null ? View.VISIBLE : View.GONE);
            findViewById(R.id.nodeInfo).setVisibility(task.getNodeRef() != null ? View.VISIBLE : View.GONE);
         } else {
            // If screen is large, display only if there is a ref for at least
            // one entity
            if (task.getClientRef() == null && task.getNodeRef() == null) {
               findViewById(R.id.clientInfo).setVisibility(View.GONE);
               findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            } else {
               findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
               findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
            }
         }

      }
      if (this instanceof TaskEditActivity) {
         // The edit screen always shows the node panel, except on a small screen when no client is
         // set.
         findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);

         // If client is null, hide node address
         if (task.getClientRef() == null && !isLargeLayout()) {
            findViewById(R.id.nodeInfo).setVisibility(View.GONE);
         }
      }

      // Each row is first made visible so that a row hidden by an earlier run can come back once
      // its text is filled.
      for (String field : ADDRESS_FIELDS) {
         TextView txtClient = (TextView) Utils.findViewById(this, "txtClient" + field);
         TextView txtNode = (TextView) Utils.findViewById(this, "txtNode" + field);

         Utils.findViewById(this, "rowClient" + field).setVisibility(View.VISIBLE);
         Utils.findViewById(this, "rowNode" + field).setVisibility(View.VISIBLE);

         if (isLargeLayout()) {
            // On large screens a field row is hidden only when both the client and node texts are
            // empty, so both columns keep the same rows. For example, a client phone with no node
            // phone keeps both Phone rows.
            if (txtClient.getText().toString().equals("") && txtNode.getText().toString().equals("")) {
               // also hides name of address field
               Utils.findViewById(this, "rowClient" + field).setVisibility(View.GONE);
               Utils.findViewById(this, "rowNode" + field).setVisibility(View.GONE);
            }
         } else {
            // On small screens each entity's row is hidden on its own when its text is empty.
            if (txtClient.getText().toString().equals("")) {
               // also hides name of address field
               Utils.findViewById(this, "rowClient" + field).setVisibility(View.GONE);
            }
            if (txtNode.getText().toString().equals("")) {
               // also hides name of address field
               Utils.findViewById(this, "rowNode" + field).setVisibility(View.GONE);
            }
         }
      }

      // The referenced client and node are loaded to learn whether each has a primary contact. The
      // contact rows then follow the same large/small rule as the address rows.
      Client client = (Client) dao.get(task.getClientRef());
      Node node = (Node) dao.get(task.getNodeRef());

      Contact clientPrimaryContact = null;
      if (client != null) {
         clientPrimaryContact = (Contact) dao.get(client.getPrimaryContactRef());
      }

      Contact nodePrimaryContact = null;
      if (node != null) {
         nodePrimaryContact = (Contact) dao.get(node.getPrimaryContactRef());
      }

      findViewById(R.id.rowClientPrimaryContact).setVisibility(View.VISIBLE);
      findViewById(R.id.rowNodePrimaryContact).setVisibility(View.VISIBLE);

      if (isLargeLayout()) {
         if (clientPrimaryContact == null && nodePrimaryContact == null) {
            findViewById(R.id.rowClientPrimaryContact).setVisibility(View.GONE);
            findViewById(R.id.rowNodePrimaryContact).setVisibility(View.GONE);
         } else {
            findViewById(R.id.rowClientPrimaryContact).setVisibility(View.VISIBLE);
            findViewById(R.id.rowNodePrimaryContact).setVisibility(View.VISIBLE);
         }
      } else {
         findViewById(R.id.rowClientPrimaryContact).setVisibility(clientPrimaryContact == null ? View.GONE
                  : View.VISIBLE);
         findViewById(R.id.rowNodePrimaryContact).setVisibility(nodePrimaryContact == null ? View.GONE
                  : View.VISIBLE);
      }

      manageContactVisibility();
   }

   /**
    * Hides each contact value whose text is empty or only its prefix, with the same both-or-each
    * rule by screen size as the address rows.
    */
   protected void manageContactVisibility() {

      for (String field : CONTACT_FIELDS) {
         TextView txtClient = (TextView) Utils.findViewById(this, "txtClientPrimaryContact" + field);
         TextView txtNode = (TextView) Utils.findViewById(this, "txtNodePrimaryContact" + field);

         String prefix = "";
         // These prefixes match those written by initContactField. For example, a contact with no
         // phone shows "T: ", which equals the prefix and is hidden. Label, Address and Email have
         // no prefix, so they hide only when empty.
         if (field.toLowerCase(Locale.FRENCH).equals("phone")) {
            prefix = "T: ";
         } else if (field.toLowerCase(Locale.FRENCH).equals("fax")) {
            prefix = "F: ";
         } else if (field.toLowerCase(Locale.FRENCH).equals("cell")) {
            prefix = "C: ";
         }

         if (isLargeLayout()) {
            // also hides value when empty or only the prefix
            if ((txtClient.getText().toString().equals(prefix) || txtClient.getText().toString()
                  .equals("")) &&
                (txtNode.getText().toString().equals(prefix) || txtNode.getText().toString().equals(""))) {
               txtClient.setVisibility(View.GONE);
               txtNode.setVisibility(View.GONE);
            } else {
               txtClient.setVisibility(View.VISIBLE);
               txtNode.setVisibility(View.VISIBLE);
            }
         } else {
            // also hides value when empty or only the prefix
            if ((txtClient.getText().toString().equals(prefix) || txtClient.getText().toString()
                  .equals(""))) {
               txtClient.setVisibility(View.GONE);
            } else {
               txtClient.setVisibility(View.VISIBLE);
            }
            if ((txtNode.getText().toString().equals(prefix) || txtNode.getText().toString().equals(""))) {
               txtNode.setVisibility(View.GONE);
            } else {
               txtNode.setVisibility(View.VISIBLE);
            }
         }
      }
   }

   /**
    * Only on large screens are the client and node label and address texts given equal heights, so
    * the two columns line up.
    */
   protected void fixFieldsHeight() {
      if (isLargeLayout()) {
         fixFieldHeight((TextView) findViewById(R.id.txtClientLabel),
               (TextView) findViewById(R.id.txtNodeLabel));
         fixFieldHeight((TextView) findViewById(R.id.txtClientAddress),
               (TextView) findViewById(R.id.txtNodeAddress));
         fixFieldHeight((TextView) findViewById(R.id.txtClientPrimaryContactLabel),
               (TextView) findViewById(R.id.txtNodePrimaryContactLabel));
         fixFieldHeight((TextView) findViewById(R.id.txtClientPrimaryContactAddress),
               (TextView) findViewById(R.id.txtNodePrimaryContactAddress));
      }
   }

   /**
    * Both views get the same listener. On each layout pass it sets both to the larger line count;
    * for example, a 3-line client address and a 1-line node address both become 3 lines.
    */
   protected void fixFieldHeight(final TextView clientField, final TextView nodeField) {
      ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

         public void onGlobalLayout() {
            int maxLines = Math.max(clientField.getLineCount(), nodeField.getLineCount());
            clientField.setLines(maxLines);
            nodeField.setLines(maxLines);
         }
      };
      clientField.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      nodeField.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
   }

   /**
    * Tells whether a mandatory-field check can be skipped for a field the screen does not offer.
    * The label is compared in lower case, so "Tx.Client" matches "tx.client"; any other label
    * gives false.
    */
   protected boolean shouldMandatoryFieldBeSkipped(TaskType taskType, String label, EditMode mode) {
      boolean skip = false;

      switch (label.toLowerCase()) {
         case "tx.description":
            // Description and summary are skipped on update and when the task type hides them.
            skip = mode == EditMode.UPDATE || !taskType.isShowDescription();
            break;
         case "tx.summary":
            skip = mode == EditMode.UPDATE || !taskType.isShowSummary();
            break;
         case "tx.client":
            skip = !dao.hasPermission(Permission.edit_tx_client);
            break;
         case "tx.node":
            skip = !dao.hasPermission(Permission.edit_tx_node);
            break;
         case "tx.pricelist":
            // Price list and tax config need their edit permission, product billing on the task
            // type, and the right to see item prices; lacking any one of these skips the check.
            skip = !dao.hasPermission(Permission.edit_price_list) ||
                   !taskType.isProductBilling() ||
                   !dao.hasPermission(Permission.show_item_price);
            break;
         case "tx.taxconfig":
            skip = !dao.hasPermission(Permission.edit_tax_config) ||
                   !taskType.isProductBilling() ||
                   !dao.hasPermission(Permission.show_item_price);
            break;
      }
      return skip;
   }

   /**
    * Fills one panel from the task by reflection. For CLIENT the name part is "Client": the task's
    * clientRef and clientAddress properties are read, and views such as txtClientLabel and
    * txtClientPhone are written.
    */
   protected void initAddressFields(RecordType recordType) {
      String capitalizedString = StringUtils.capitalize(recordType.toString().toLowerCase(Locale.FRENCH));
      try {
         RecordRef recordRef =
               (RecordRef) PropertyUtils.getProperty(task, recordType.toString().toLowerCase(Locale.FRENCH) +
                                                           "Ref");

         // Set label
         TextView txtLabel = (TextView) Utils.findViewById(this, "txt" + capitalizedString + "Label");
         // A missing label view is allowed, and a null reference clears the label.
         if (txtLabel != null) {
            if (recordRef != null) {
               txtLabel.setText(recordRef.getLabel());
            } else {
               txtLabel.setText("");
            }
         }

         // Set address
         Address address =
               (Address) PropertyUtils.getProperty(task, capitalizedString.toLowerCase(Locale.FRENCH) +
                                                         "Address");
         TextView txtAddressField;
         // Every field is cleared first, so a task with no address leaves the panel empty rather
         // than showing earlier values.
         for (String field : ADDRESS_FIELDS) {
            txtAddressField = (TextView) Utils.findViewById(this, "txt" + capitalizedString + field);
            txtAddressField.setText("");
            if (address != null) {
               // Address shows the address object's text, while Phone, Fax and Email read the
               // same-named lower-case property of the address.
               if ("address".equalsIgnoreCase(field)) {
                  txtAddressField.setText(address.toString());
               } else {
                  String value =
                        (String) PropertyUtils.getProperty(address, field.toLowerCase(Locale.FRENCH));
                  if (value != null) {
                     txtAddressField.setText(value);

                     // A linking failure is only logged, so the value still shows.
                     try {
                        if (field.equalsIgnoreCase("phone") || field.equalsIgnoreCase("fax")) {
                           linkifyPhone(txtAddressField);
                        } else if (field.equalsIgnoreCase("email")) {
                           Linkify.addLinks(txtAddressField, Linkify.ALL);
                        }
                     } catch (Exception e) {
                        LOG.warn("Unable to linkify");
                     }
                  }
               }
            }
         }

         // Set primary contact
         initContactField(recordType, recordRef);

      } catch (Exception e) {
         // Any reflection or cast failure is logged and stops filling this panel, but the
         // visibility update below still runs.
         LOG.error("Unable to read address", e);
      }

      manageAddressFieldsVisibility();
   }

   /**
    * Fills one panel's primary contact views by loading the referenced record and then its primary
    * contact; with no contact, every view is cleared. Phone, cell and fax are written with "T: ",
    * "C: " and "F: " even when the value is missing, and manageContactVisibility treats that as
    * empty.
    */
   protected void initContactField(RecordType recordType, RecordRef recordRef) {
      String capitalizedString = StringUtils.capitalize(recordType.toString().toLowerCase(Locale.FRENCH));

      Contact contact = null;
      AddressedRecord addressedRecord = (AddressedRecord) dao.get(recordRef);
      if (addressedRecord != null) {
         contact = (Contact) dao.get(addressedRecord.getPrimaryContactRef());
      }

      TextView txtClientContactLabel =
            (TextView) Utils.findViewById(this, "txt" + capitalizedString + "PrimaryContactLabel");
      txtClientContactLabel.setText(contact != null ? contact.getLabel() : "");

      TextView txtClientContactAddress =
            (TextView) Utils.findViewById(this, "txt" + capitalizedString + "PrimaryContactAddress");
      txtClientContactAddress.setText(contact != null && contact.getAddress() != null ? contact
            .getAddress().toString()
            : "");

      TextView txtClientContactTelephone =
            (TextView) Utils.findViewById(this, "txt" + capitalizedString + "PrimaryContactPhone");
      if (contact == null) {
         txtClientContactTelephone.setText("");
      } else {
         txtClientContactTelephone.setText("T: " +
                                           (contact.getAddress() != null &&
                                            contact.getAddress().getPhone() != null ?
                                                   contact.getAddress()
                                                         .getPhone() : ""));
      }
      linkifyPhone(txtClientContactTelephone);

      TextView txtClientContactCell =
            (TextView) Utils.findViewById(this, "txt" + capitalizedString + "PrimaryContactCell");
      if (contact == null) {
         txtClientContactCell.setText("");
      } else {
         txtClientContactCell.setText("C: " +
                                      (contact.getCell() != null ? contact.getCell() : ""));
      }
      linkifyPhone(txtClientContactCell);

      TextView txtClientContactFax =
            (TextView) Utils.findViewById(this, "txt" + capitalizedString + "PrimaryContactFax");
      if (contact != null) {
         txtClientContactFax.setText("F: " +
                                     (contact.getAddress() != null && contact.getAddress().getFax() != null ? contact
                                           .getAddress()
                                           .getFax() : ""));
      } else {
         txtClientContactFax.setText("");
      }
      linkifyPhone(txtClientContactFax);

      TextView txtClientContactEmail =
            (TextView) Utils.findViewById(this, "txt" + capitalizedString + "PrimaryContactEmail");
      if (contact != null) {
         txtClientContactEmail
               .setText(contact.getAddress() != null && contact.getAddress().getEmail() != null
                     ? contact.getAddress().getEmail() : "");
      } else {
         txtClientContactEmail.setText("");
      }
      // Linking the email is guarded; a failure is logged and the text stays as set.
      try {
         Linkify.addLinks(txtClientContactEmail, Linkify.ALL);
      } catch (Exception e) {
         LOG.warn("Unable to linkify");
      }
   }

   /**
    * Is this HR the main owner of this tx?
    * 
    * @return true if this task creation hr
    */
   protected boolean isMainHR() {
      // True when the owner can't be checked (no task, no owner or no current HR) or when the
      // current HR's id equals the task owner's id. So a task with no owner counts as the user's
      // own.
      return task == null || task.getHumanResourceRef() == null || humanResource == null || humanResource
            .getId().longValue() == task.getHumanResourceRef().getId();
   }

   protected void searchProductByBarcode(final String barcode,
         final ProductFoundByBarcodeProcessor processor) {
      // When online, the server is searched in a cancelable job; when offline, the local store is
      // searched with the same price list.
      if (isNetworkAvailable(this, false, 0, null)) {
         CancelableJob.create(this, new CancelableJob.Job() {

            public void run(CancelableJob thread) throws Exception {
               SearchRecordsResponse response =
                     progressionServiceConnection
                           .getProgressionService()
                           .searchProducts(barcode, null, getTask().getProductPriceListRef(), true,
                                 null);
               // Stores the first matching record's id, or 0 when the response has no records.
               thread.putData(
                     "productId",
                     response.getRecords() != null &&
                           !response.getRecords().getRecord().isEmpty() ? response.getRecords()
                           .getRecord().get(0).getId().longValue()
                           : 0L);
            }
         }, new CancelableJob.Callback() {

            public void run(final CancelableJob thread) {
               // A cancelled job never calls the processor. Otherwise the call is posted to the UI
               // thread so the processor can touch views.
               if (!thread.isCancel()) {
                  runOnUiThread(new Runnable() {

                     public void run() {
                        processor.process(barcode, (Long) thread.getData("productId"));
                     }
                  });
               }
            }
         }).start();
      } else {
         processor.process(barcode, dao.getProductIdFromBarcode(barcode, task.getProductPriceListRef()));
      }
   }

   /**
    * Shows a comment. With cancelDialog true it is a priority comment that back or a touch outside
    * can't dismiss, so the Ok button is the only way out.
    */
   public void showComment(final TaskComment taskComment, boolean cancelDialog, final Runnable callback) {
      AlertDialog.Builder builder = new AlertDialog.Builder(BaseTaskActivity.this);
      builder.setCancelable(!cancelDialog);
      builder.setMessage(taskComment.getComment());
      builder.setTitle(cancelDialog ? R.string.priorityComment : R.string.comment);
      builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            // Ok cancels rather than dismisses, so the cancel listener below runs for Ok and for
            // back alike.
            dialog.cancel();
         }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

         public void onCancel(DialogInterface dialog) {
            // Only the first viewing stamps the read time and saves it. The acknowledgement is
            // queued only when the current HR owns the parent task, so reopening a read comment
            // sends nothing.
            if (taskComment.getReadTime() == null) {
               taskComment.setReadTime(new Date(System.currentTimeMillis()));
               dao.saveTaskComment(taskComment);
               if (dao.isCurrentHROwnsTask(taskComment.getParentRecordRef().getUID())) {
                  // send acknowledge
                  AcknowledgeCommand command =
                        new AcknowledgeCommand(taskComment, AcknowledgeType.OPENED);
                  dao.queueCommand(BaseTaskActivity.this, progressionServiceConnection, command,
                        taskComment.getParentRecordRef().getUID(), true);
               }
            }
            // The callback runs on every close, whether the comment was read before or not.
            if (callback != null) {
               callback.run();
            }
         }
      });
      builder.show();
   }

   public static interface ProductFoundByBarcodeProcessor {

      /**
       * Process a product search result
       * 
       * @param barcode: barcode used for the search
       * @param productId: product id or 0
       */
      public void process(String barcode, long productId);
   }
}
