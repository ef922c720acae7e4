/*
 * Shows one assignment's grading figures in a row inflated from a layout. The figures are the
 * count needing grading, the oldest ungraded submission when known, and the submitted and graded
 * counts as percentages of two bases. The constructor runs initViews first so every view field is
 * set. setStatistics then stores the assignment and base and calls refreshViews to write all the
 * text.
 */
package se.peldelin.roberi.moodle.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.model.Assignment;

/**
 * A view containing an assignments name and it's data.
 */
public class AssignmentStatisticsRow extends RelativeLayout {
	private Assignment assignment;
	/**
	 * The base for the "active" percentages, supplied by the caller; CourseStatisticsHeader passes
	 * the course's maximum submitted count.
	 */
	private int total;

	private TextView assignmentName;

	private TextView needsGradingValue;
	private TextView oldestUngradedLabel;
	private TextView oldestUngradedValue;

	private TextView activeSubmittedValue;
	private TextView activeSubmittedPercent;
	private TextView activeGradedValue;
	private TextView activeGradedPercent;

	private TextView totalSubmittedValue;
	private TextView totalSubmittedPercent;
	private TextView totalGradedValue;
	private TextView totalGradedPercent;


	public AssignmentStatisticsRow(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Updates the UI with data from the assignment and total fields
	 */
	private void refreshViews() {
		// Without an assignment, the views keep their inflated content.
		if (assignment == null) {
			return;
		}


		int needsGrading = assignment.getNeedsGradingCount();
		int submitted = assignment.getSubmittedCount();
		// The graded count is derived rather than read. For example, 20 submitted with 5 needing
		// grading gives 15 graded.
		int graded = submitted - needsGrading;
		int participants = assignment.getParticipantCount();

		// Float copies keep the divisions below from truncating; in int arithmetic, 15 / 20 would
		// give 0.
		float submittedFloat = submitted;
		float gradedFloat = graded;
		float participantsFloat = participants;

		assignmentName.setText(assignment.getName());

		needsGradingValue.setText(Integer.toString(needsGrading));

		activeSubmittedValue.setText(Integer.toString(submitted));
		// The cast truncates: 18 submitted of total 24 gives "24 (75%)", and 2 of 3 gives 66%.
		// With a total of 0, the float division yields NaN or infinity, which the cast turns into
		// 0 or Integer.MAX_VALUE.
		activeSubmittedPercent.setText(total + " (" +
				(int) (submittedFloat / total * 100f) + "%)");
		activeGradedValue.setText(Integer.toString(graded));
		activeGradedPercent.setText(total + " (" +
				(int) (gradedFloat / total * 100f) + "%)");

		totalSubmittedValue.setText(Integer.toString(submitted));
		// The same figures again, measured against all participants instead of the active total.
		totalSubmittedPercent.setText(participants + " (" +
				(int) (submittedFloat / participantsFloat * 100f) + "%)");
		totalGradedValue.setText(Integer.toString(graded));
		totalGradedPercent.setText(participants + " (" +
				(int) (gradedFloat / participantsFloat * 100f) + "%)");

		// The label and value are shown or hidden together. The text is reset to "none" so a
		// reused row keeps no earlier date.
		if (assignment.getOldestUngradedString() != null) {
			oldestUngradedValue.setVisibility(View.VISIBLE);
			oldestUngradedLabel.setVisibility(View.VISIBLE);
			oldestUngradedValue.setText(assignment.getOldestUngradedString());
		} else {
			oldestUngradedValue.setVisibility(View.GONE);
			oldestUngradedLabel.setVisibility(GONE);
			oldestUngradedValue.setText(R.string.none);
		}
	}

	/**
	 * Finds all views in the XML and assigns them to fields.
	 * Also sets the current views UI.
	 *
	 * @param context used to inflate the XML
	 */
	private void initViews(Context context) {
		// Inflating with this row as the root attaches the layout to it, so the findViewById calls
		// below search the inflated children.
		inflate(context, R.layout.row_assignments_statistics_data, this);

		assignmentName = findViewById(R.id.assignment_statistics_view_assignment_name);
		needsGradingValue = findViewById(R.id.assignment_statistics_view_needs_grading_value);
		oldestUngradedValue = findViewById(R.id.assignment_statistics_view_oldest_ungraded_value);
		oldestUngradedLabel = findViewById(R.id.assignment_statistics_view_oldest_ungraded_label);
		activeSubmittedValue = findViewById(R.id.assignment_statistics_view_active_submitted_value1);
		activeSubmittedPercent = findViewById(R.id.assignment_statistics_view_active_submitted_value3);
		activeGradedValue = findViewById(R.id.assignment_statistics_view_active_graded_value1);
		activeGradedPercent = findViewById(R.id.assignment_statistics_view_active_graded_value3);
		totalSubmittedValue = findViewById(R.id.assignment_statistics_view_total_submitted_value1);
		totalSubmittedPercent = findViewById(R.id.assignment_statistics_view_total_submitted_value3);
		totalGradedValue = findViewById(R.id.assignment_statistics_view_total_graded_value1);
		totalGradedPercent = findViewById(R.id.assignment_statistics_view_total_graded_value3);
	}

	/**
	 * Sets the data to be displayed in this view and updates it.
	 *
	 * @param assignment the assignment to be used in statistics
	 * @param total      the number of active students in the course
	 */
	public void setStatistics(Assignment assignment, int total) {
		// Each call replaces both values and redraws every field.
		this.assignment = assignment;
		this.total = total;

		refreshViews();
	}
}
