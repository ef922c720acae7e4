package se.peldelin.roberi.moodle.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;

/**
 * A view containing a course header and it's collapsible data.
 */
public class CourseStatisticsHeader extends RelativeLayout implements View.OnClickListener {

	private AssignmentStatistics statistics;
	private TextView courseNameView;

	private TextView participantsView;
	private TextView activeStudentsView;

	private TextView ungradedView;
	private TextView gradedView;
	private TextView oldestUngradedView;

	private TextView oldestUngradedLabel;

	private ImageButton expandButton;

	private LinearLayout dataContainer;
	private boolean expanded = false;
	/**
	 * -1 means the expanded height has not been measured yet. onClick records it the first time
	 * the container collapses.
	 */
	private int dataHeight = -1;

	public CourseStatisticsHeader(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Updates the expand button with the appropriate icon depending on the
	 * expansion state.
	 */
	private void updateExpandIcon() {
		if (expanded) {
			expandButton.setImageResource(R.drawable.ic_shrink);
		} else {
			expandButton.setImageResource(R.drawable.ic_expand);
		}
	}

	/**
	 * Finds all views in the XML and assigns them to fields.
	 * Also sets the current views UI.
	 *
	 * @param context used to inflate the XML
	 */
	private void initViews(Context context) {
		inflate(context, R.layout.row_assignments_statistics_header, this);

		expandButton = findViewById(R.id.assignments_statistics_header_expand_button);
		courseNameView = findViewById(R.id.assignments_statistics_header_course_name);
		participantsView = findViewById(R.id.assignments_statistics_header_participants_value);
		activeStudentsView = findViewById(R.id.assignments_statistics_header_active_students_value);
		ungradedView = findViewById(R.id.assignments_statistics_header_ungraded_value);
		gradedView = findViewById(R.id.assignments_statistics_header_graded_value);
		oldestUngradedView = findViewById(R.id.assignments_statistics_header_oldest_ungraded_value);
		oldestUngradedLabel = findViewById(R.id.assignments_statistics_header_oldest_ungraded_label);
		dataContainer = findViewById(R.id.assignments_statistics_header_data);

		RelativeLayout header = findViewById(R.id.assignments_statistics_header);

		// The whole header and the button share one listener, and onClick accepts a click from
		// either id.
		expandButton.setOnClickListener(this);
		header.setOnClickListener(this);

		updateExpandIcon();
	}

	/**
	 * Updates the UI with data from the statistics field.
	 */
	private void bindStatistics() {
		if (statistics == null) {
			return;
		}

		courseNameView.setText(statistics.getCourseName());

		participantsView.setText(Integer.toString(statistics.getParticipantCount()));
		activeStudentsView.setText(Integer.toString(statistics.getMaxSubmitted()));

		ungradedView.setText(Integer.toString(statistics.getNeedsGradingCount()));
		gradedView.setText(Integer.toString(statistics.getGradedCount()));

		String oldestUngraded = statistics.getOldestUngradedString();

		if (oldestUngraded != null) {
			oldestUngradedView.setVisibility(View.VISIBLE);
			oldestUngradedLabel.setVisibility(View.VISIBLE);
			oldestUngradedView.setText(oldestUngraded);
		} else {
			oldestUngradedView.setVisibility(View.GONE);
			oldestUngradedLabel.setVisibility(View.GONE);
			oldestUngradedView.setText(R.string.none);
		}

		// The rows of an earlier call are removed first, so each assignment is shown once.
		dataContainer.removeAllViews();
		ArrayList<Assignment> assignments = statistics.getAssignments();

		if (assignments != null) {
			for (Assignment assignment : assignments) {
				AssignmentStatisticsRow row = new AssignmentStatisticsRow(getContext());
				// Each row gets getMaxSubmitted as its active total, the same value shown above as
				// active students.
				row.setStatistics(assignment, statistics.getMaxSubmitted());
				dataContainer.addView(row);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.assignments_statistics_header
				|| v.getId() == R.id.assignments_statistics_header_expand_button) {
			// toggle data visibility
			if (dataHeight == -1 && expanded) {
				// The height is measured only while expanded, so the collapse animation starts
				// from the real laid-out height.
				dataHeight = dataContainer.getHeight();
			}

			Animation anim;

			if (expanded) {
				anim = new ExpandAnimation(dataHeight, 0);
			} else {
				anim = new ExpandAnimation(0, dataHeight);
			}
			anim.setDuration(500);

			dataContainer.startAnimation(anim);

			// expanded flips only after the animation is built, so the branch above sees the state
			// from before the click.
			expanded = !expanded;
			updateExpandIcon();
			Log.d("AssignmentsStatsView", "onClick: expanded = " + expanded);

			// DEBUG
			Log.d("AssignmentsStatsView", "onClick: total height = " + getHeight());
			Log.d("AssignmentsStatsView", "onClick: data height = " + dataHeight);
			// END DEBUG
		}
	}

	/**
	 * Sets the data to be displayed in this view and updates it.
	 *
	 * @param stats the assignment statistics to be presented
	 */
	public void setAssignmentStatistics(AssignmentStatistics stats) {
		this.statistics = stats;
		bindStatistics();
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		int height;

		if (expanded) {
			// While dataHeight is still -1 this assigns -1, which is
			// ViewGroup.LayoutParams.MATCH_PARENT, so the container is sized by layout rather than
			// by a stored value.
			height = dataHeight;
		} else {
			height = 0;
		}

		dataContainer.getLayoutParams().height = height;
		dataContainer.requestLayout();
		updateExpandIcon();
	}

	/**
	 * Animates the height of the data field to be used when collapsing or
	 * expanding.
	 */
	private class ExpandAnimation extends Animation {
		private final int startHeight;
		private final int heightDelta;

		/**
		 * heightDelta is negative when collapsing, for example 300 to 0 gives -300.
		 */
		ExpandAnimation(int startHeight, int endHeight) {
			this.startHeight = startHeight;
			this.heightDelta = endHeight - startHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams lp = dataContainer.getLayoutParams();
			// Height grows linearly with interpolatedTime: from 0 to 300 px, the halfway point
			// gives 150.
			lp.height = (int) (startHeight + heightDelta * interpolatedTime);
			dataContainer.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
