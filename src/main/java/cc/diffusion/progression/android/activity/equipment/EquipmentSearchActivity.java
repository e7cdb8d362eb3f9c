package cc.diffusion.progression.android.activity.equipment;

import android.os.Bundle;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.EntitySearchActivity;

/**
 * Search the equipment (resources) to add to a task: the searches keep to the equipment of the
 * task's client and node, or to mine.
 */
public class EquipmentSearchActivity extends EntitySearchActivity {

 @Override
 public void onCreate(Bundle savedInstanceState) {
  entityName = "Resource";
  super.onCreate(savedInstanceState);
 }

 /**
  * Shows the equipment search layout in place of the entity search one.
  *
  * @see android.app.Activity#setContentView(int)
  */
 @Override
 public void setContentView(int layoutResID) {
  super.setContentView(layoutResID == R.layout.entity_search ? R.layout.equipment_search : layoutResID);
 }
}
