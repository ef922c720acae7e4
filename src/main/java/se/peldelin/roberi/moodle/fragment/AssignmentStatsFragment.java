package se.peldelin.roberi.moodle.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.MoodleException;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.view.CourseStatisticsHeader;

/**
 * A fragment displaying the assignment statistics of a course.
 */
public class AssignmentStatsFragment extends Fragment {
	private LoadStatsTask loadStatsTask;
	private AssignmentStatistics statistics;

	/**
	 * Creates a new AssignmentStatsFragment by setting a bundle containing attributes
	 * regarding the course
	 *
	 * @return a new AssignmentStatsFragment instance
	 */
	public static AssignmentStatsFragment newInstance(Course course) {
		AssignmentStatsFragment fragment = new AssignmentStatsFragment();

		// supply course input as an argument.
		Bundle args = new Bundle();
		// getCourse reads these keys back, so the two methods must use the same names.
		args.putString("name", course.getName());
		args.putString("id", course.getId());
		args.putInt("year", course.getYear());
		args.putInt("term", course.getTerm());
		args.putBoolean("newAssignments", course.hasNewAssignments());
		args.putBoolean("newForumPosts", course.hasNewForumPosts());

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Loads and shows the assignment statistics header for a course
	 *
	 * @param statistics to be used by the header view
	 */
	private void showStatistics(AssignmentStatistics statistics) {
		// The field is stored even when the header is not built, so onStart() can rebuild the view from
		// it later.
		this.statistics = statistics;
		Log.d("AssignmentStatsFragment", "setAssignmentStatistics: " + statistics);

		if (isAdded()) {
			Log.d("AssignmentStatsFragment", "setAssignmentStatistics: fragment is added");

			CourseStatisticsHeader assignmentStatsView = new CourseStatisticsHeader(getActivity());
			assignmentStatsView.setAssignmentStatistics(statistics);
			assignmentStatsView.setExpanded(true);

			if (getView() != null) {
				LinearLayout courseDetails = getView().findViewById(R.id.courseDetails);
				// Clearing first keeps a single header in the container when statistics are shown
				// again.
				courseDetails.removeAllViews();
				courseDetails.addView(assignmentStatsView);
			}
		} else {
			Log.d("AssignmentStatsFragment", "setAssignmentStatistics: fragment not added");
		}
	}

	private void showMessage(String message) {
		if (getView() == null) {
			return;
		}

		ScrollView scrollView = getView().findViewById(R.id.courseDetailsScrollView);
		ProgressBar statsProgress = getView().findViewById
				(R.id.assignments_statistics_progress);
		TextView statsProgressStatus =
				getView().findViewById(R.id.assignments_statistics_progress_status);

		// The scroll view and progress bar are hidden so only the message text stays visible.
		scrollView.setVisibility(View.INVISIBLE);
		statsProgress.setVisibility(View.INVISIBLE);
		statsProgressStatus.setVisibility(View.VISIBLE);
		statsProgressStatus.setText(message);
	}

	/**
	 * Shows a login dialog to re-new the authentication towards Moodle.
	 */
	private void showLoginDialog() {
		new LoginExceptionDialogFragment().show(getFragmentManager(), "login");
	}

	/**
	 * Sets the layout to be shown while the statistics are being loaded
	 * or after loading.
	 *
	 * @param shown true for statistics, false for progress animation
	 */
	private void setStatisticsShown(boolean shown) {
		if (getView() == null) {
			Log.d("AssignmentStatsFragment", "setStatisticsShown: view is NULL");
			return;
		}

		ScrollView statsView = getView().findViewById(R.id.courseDetailsScrollView);
		ProgressBar statsProgress = getView().findViewById
				(R.id.assignments_statistics_progress);
		TextView statsProgressStatus =
				getView().findViewById(R.id.assignments_statistics_progress_status);

		if (shown) {
			statsView.setVisibility(View.VISIBLE);
			statsProgress.setVisibility(View.INVISIBLE);
			statsProgressStatus.setVisibility(View.INVISIBLE);
		} else {
			statsView.setVisibility(View.INVISIBLE);
			statsProgress.setVisibility(View.VISIBLE);
			statsProgressStatus.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("AssignmentStatsFragment", "onStart: " + statistics);

		// show the appropriate content (UI)
		if (statistics == null) {
			// no data
			// load it again!
			Course c = getCourse();
			// Statistics restored from "stats" skip this network load. A new task starts only when
			// no data set is held.
			loadStatsTask = new LoadStatsTask();
			loadStatsTask.execute(c.getId());
		} else {
			// we have a data set
			// so build the UI
			showStatistics(statistics);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		// Inflate the layout containing the statistics and a progress bar
		return inflater.inflate(R.layout.assignment_statistics_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// onStart() checks this restored value when deciding whether to reload.
			statistics = (AssignmentStatistics) savedInstanceState.getSerializable("stats");
			Log.d("AssignmentStatsFragment", "onActivityCreated: " + statistics);
		}
	}

	/**
	 * Cancels loading if a fetching task is running in the background.
	 *
	 * @return true if the loading task was cancelled, false if the task was
	 * already finished or was not initialized
	 */
	public boolean cancelLoading() {
		Log.d("AssignmentStatsFragment", "cancel");

		if (loadStatsTask != null) {
			// cancel(true) also interrupts the worker thread. onCancelled then runs instead of
			// onPostExecute, receiving whatever doInBackground returned.
			return loadStatsTask.cancel(true);
		} else {
			return false;
		}
	}

	/**
	 * Creates the course from the arguments of this fragment.
	 *
	 * @return the Course to fetch data from, or null if there are no arguments
	 */
	public Course getCourse() {
		if (getArguments() != null) {
			String id = getArguments().getString("id");
			String name = getArguments().getString("name");
			int year = getArguments().getInt("year");
			int term = getArguments().getInt("term");
			boolean newAssignments = getArguments().getBoolean("newAssignments", false);
			boolean newForumPosts = getArguments().getBoolean("newForumPosts", false);
			return new Course(id, name, year, term, newAssignments, newForumPosts);
		} else {
			return null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("AssignmentStatsFragment", "onSaveInstanceState: " + statistics);
		// Saving the data set lets a recreated fragment show it without refetching, so
		// AssignmentStatistics must stay Serializable.
		outState.putSerializable("stats", statistics);
	}

	private class LoadStatsTask extends AsyncTask<String, String, AssignmentStatistics> {
		private final MoodleClient dataSource;

		LoadStatsTask() {
			dataSource = MoodleClient.getInstance(getContext());
		}

		@Override
		protected AssignmentStatistics doInBackground(String... params) {
			AssignmentStatistics stats = null;

			try {
				ArrayList<Assignment> assignments = dataSource.getAssignments(params[0]);

				if (assignments != null) {
					for (Assignment assign : assignments) {
						// Cancellation is checked between assignments, so it takes effect only
						// after the current request finishes. Returning null leads to the
						// no-statistics message.
						if (isCancelled()) {
							return stats;
						}

						publishProgress(assign.getName());

						Assignment statsUpdatedAssignment = dataSource.getAssignmentStatistics(assign);

						// A single assignment without statistics discards the whole result.
						if (statsUpdatedAssignment == null) {
							return stats;
						}

						// Only assignments with ungraded work trigger the extra oldest-date
						// request, and its return value is not used here.
						if (statsUpdatedAssignment.getNeedsGradingCount() > 0) {
							dataSource.getOldestUngradedAssignmentDate(statsUpdatedAssignment);
						}
					}

					// The statistics are built from the original assignments list, not from the
					// objects returned by getAssignmentStatistics.
					stats = new AssignmentStatistics();
					stats.setCourse(getCourse());
					stats.setAssignments(assignments);
					Log.d("AssignmentStatsFragment", "doInBackground: stats created");
				}
			} catch (MoodleException e) {
				// On MoodleException, stats stays null.
				showLoginDialog();
			}

			return stats;
		}

		@Override
		protected void onCancelled(AssignmentStatistics statistics) {
			// A fragment that was replaced or recreated meanwhile has no resources to show it with.
			if (!isAdded()) {
				return;
			}
			setStatisticsShown(true);

			if (statistics == null) {
				showMessage(getResources().getString(R.string.no_statistics));
			} else {
				// An empty assignment list gets its own message, separate from a failed load.
				if (statistics.getAssignmentCount() > 0) {

					showStatistics(statistics);
				} else {
					showMessage(getResources().getString(R.string.no_assignments_in_course));
				}
			}
		}

		@Override
		protected void onPostExecute(AssignmentStatistics statistics) {
			if (!isAdded()) {
				return;
			}
			setStatisticsShown(true);

			if (statistics == null) {
				showMessage(getResources().getString(R.string.no_statistics));
			} else {
				if (statistics.getAssignmentCount() > 0) {
					showStatistics(statistics);
				} else {
					showMessage(getResources().getString(R.string.no_assignments_in_course));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			setStatisticsShown(false);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress text is dropped once the task is cancelled or when there is no view to
			// write into.
			if (!isCancelled() && isAdded() && getView() != null) {
				TextView statsProgressStatus =
						getView().findViewById(R.id.assignments_statistics_progress_status);

				if (statsProgressStatus != null) {
					statsProgressStatus.setText(values[0]);
				}
			}
		}
	}
}
