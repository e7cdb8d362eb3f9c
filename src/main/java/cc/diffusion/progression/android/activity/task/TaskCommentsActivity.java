/*
 * Lists the comments of one task, whose UID comes in the intent, loaded once from the local store
 * when the screen is created. Unread comments, those with no read time, are shown in bold. Tapping
 * one opens it through showComment, which marks it read, and the callback rebuilds the list so the
 * bold style goes away.
 */
package cc.diffusion.progression.android.activity.task;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.task.TaskComment;

import java.util.List;

import org.apache.log4j.Logger;

public class TaskCommentsActivity extends BaseTaskActivity {

   @SuppressWarnings("unused")
   private static final Logger log = Logger.getLogger(TaskCommentsActivity.class);

   /**
    * UID of the task whose comments are listed, taken from the "taskUID" extra.
    */
   private String taskUID;
   private List<TaskComment> taskComments;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.task_comments_list);

      taskUID = getIntent().getStringExtra("taskUID");

      taskComments = dao.getTaskComments(taskUID);

      displayComments();
   }

   private void displayComments() {
      // A null list leaves the screen empty.
      if (taskComments == null) {
         return;
      }
      ListView list = (ListView) findViewById(R.id.list);
      list.setAdapter(new TaskCommentsArrayAdapter(this, taskComments));

      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The same comment objects stay in the list, so the read time set by showComment shows
            // once displayComments sets a new adapter.
            showComment(taskComments.get(position), false, new Runnable() {

               @Override
               public void run() {
                  displayComments();
               }
            });
         }
      });

   }

   private class TaskCommentsArrayAdapter extends ArrayAdapter {

      private List<TaskComment> taskComments;
      private TaskCommentsActivity activity;

      public TaskCommentsArrayAdapter(TaskCommentsActivity activity, List<TaskComment> taskComments) {
         super(TaskCommentsActivity.this, R.layout.task_comments_line, taskComments);
         this.taskComments = taskComments;
         this.activity = activity;
      }

      /**
       * Each call inflates a fresh row, so a row starts in the layout's default style and becomes
       * bold only for an unread comment.
       */
      public View getView(int row, View convertView, ViewGroup parent) {
         LayoutInflater inflater = activity.getLayoutInflater();
         TaskComment taskComment = taskComments.get(row);
         View rowView = inflater.inflate(R.layout.task_comments_line, null, true);

         TextView txtComment = (TextView) rowView.findViewById(R.id.comment);
         txtComment.setText(taskComment.getComment());

         if (taskComment.getReadTime() == null) {
            txtComment.setTypeface(null, Typeface.BOLD);
         }

         return rowView;
      }
   }

}
