/*
 * Lists the user's courses and opens the chosen course's assignment statistics. On first creation
 * a background task fetches courses through MoodleClient, stores them with StatisticsDataSource
 * and reads them back. On recreation and on every resume, the list is read from the local database
 * only. Selecting a row either replaces the statistics fragment in a side pane, when the activity
 * shows a visible courseDetails view, or starts AssignmentStatisticsActivity with the course
 * fields as extras. The selected position is kept in checkedPosition and survives recreation
 * through the saved state.
 */
package se.peldelin.roberi.moodle.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.CoursesArrayAdapter;
import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.MoodleException;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.activity.AssignmentStatisticsActivity;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Course;

public class CoursesFragment extends ListFragment {
	private int checkedPosition = 0;
	private boolean dualPane;

	/**
	 * setListShown(true) hides the progress indicator that onPreExecute turned on. A null list
	 * shows the "no courses" empty text; any other list, even an empty one, is wrapped in a new
	 * CoursesArrayAdapter.
	 */
	private void showCourses(ArrayList<Course> courses) {
		setListShown(true);

		if (courses == null) {
			setEmptyText(getResources().getString(R.string.courses_no_courses));
		} else {
			CoursesArrayAdapter adapter = new CoursesArrayAdapter(getActivity(), courses);
			setCourseAdapter(adapter, true);
		}
	}

	private void loadCourses() {
		// Reads the stored courses on the calling thread, opening and closing the data source
		// around the single query, so it does no network access.
		StatisticsDataSource dataSource = new StatisticsDataSource(getContext());
		dataSource.open();
		ArrayList<Course> courses = dataSource.getAllCourses(false, true);
		dataSource.close();
		showCourses(courses);
	}

	/**
	 * Shows a login dialog to re-new the authentication towards Moodle.
	 */
	private void showLoginDialog() {
		new LoginExceptionDialogFragment().show(getFragmentManager(), "login");
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onActivityCreated, so on first creation the stored list appears at
		// once and is later replaced by the LoadCoursesTask result.
		loadCourses();
	}

	public void setCourseAdapter(ListAdapter courseAdapter, boolean forceUpdate) {
		super.setListAdapter(courseAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showCourseDetails(position);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View detailsFrame = getActivity().findViewById(R.id.courseDetails);
		// Dual-pane mode needs both conditions: the activity layout must contain courseDetails and
		// it must be visible. A layout without that view makes row clicks start a new activity
		// instead.
		dualPane = (detailsFrame != null) && (detailsFrame.getVisibility() == View.VISIBLE);

		Log.d("CoursesFragment", "onActivityCreated: dualPane=" + dualPane);

		if (dualPane) {
			// Single choice mode lets setItemChecked in showCourseDetails keep exactly one row
			// highlighted.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		// A restored fragment reloads only from the database. A fresh one fetches from Moodle in
		// the background.
		if (savedInstanceState != null) {
			checkedPosition = savedInstanceState.getInt("curChoice", 0);
			Log.d("CoursesFragment", "onActivityCreated: curCheckPosition=" +
					checkedPosition);

			loadCourses();
		} else {
			new LoadCoursesTask().execute();
		}
	}

	/*
		Shows the statistics of the selected course, either in the details
		pane or in a new activity.
	 */
	public void showCourseDetails(int index) {
		checkedPosition = index;
		// Needs an adapter to be set, because the course is taken from the list adapter at the
		// clicked index.
		Course course = (Course) getListView().getAdapter().getItem(index);

		Log.d("CoursesFragment", "showDetails: selected index=" + index);
		Log.d("CoursesFragment", "showDetails: selected course=" + course.getName());

		if (dualPane) {
			getListView().setItemChecked(index, true);

			AssignmentStatsFragment stats = (AssignmentStatsFragment)
					getFragmentManager().findFragmentById(R.id.assignments_statistics);

			// The statistics fragment is replaced only when there is none or it shows a different
			// course, by Course.equals. Clicking the same course again keeps its view and any
			// running load. The old fragment's task is cancelled first so it stops fetching.
			if (stats == null || !stats.getCourse().equals(course)) {
				if (stats != null) {
					stats.cancelLoading();
				}

				AssignmentStatsFragment fragment = AssignmentStatsFragment.newInstance(course);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.assignments_statistics, fragment, "STATS");
				// fade transition
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		} else {
			// otherwise we need to start a new activity
			// to display it
			Intent intent = new Intent();
			// These extras use the same keys and values as the arguments
			// AssignmentStatsFragment.newInstance builds.
			intent.setClass(getActivity(), AssignmentStatisticsActivity.class);
			intent.putExtra("name", course.getName());
			intent.putExtra("id", course.getId());
			intent.putExtra("year", course.getYear());
			intent.putExtra("term", course.getTerm());
			intent.putExtra("newAssignments", course.hasNewAssignments());
			intent.putExtra("newForumPosts", course.hasNewForumPosts());

			startActivity(intent);
		}
	}


	public String[] getCourseIds() {
		// The cast requires the adapter to be a CoursesArrayAdapter. The ids follow the order of
		// the shown courses, and the method returns null when the adapter reports no shown list.
		ArrayList<Course> courses = ((CoursesArrayAdapter) getListView().getAdapter())
				.getShownCourses();

		if (courses == null) {
			return null;
		}

		String[] arrayIds = new String[courses.size()];
		for (int i = 0; i < courses.size(); i++) {
			arrayIds[i] = courses.get(i).getId();

		}
		return arrayIds;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("CoursesFragment", "onSaveInstanceState: ");
		super.onSaveInstanceState(outState);
		// onActivityCreated reads this value back under the same key, with 0 as its default.
		outState.putInt("curChoice", checkedPosition);

		// The arrays are written only once an adapter has been set.
		if (getListView().getAdapter() != null) {
			outState.putStringArray("names", ((CoursesArrayAdapter) getListView().getAdapter())
					.getCodes());

			outState.putStringArray("ids", ((CoursesArrayAdapter) getListView().getAdapter())
					.getNames());

			outState.putIntArray("years", ((CoursesArrayAdapter) getListView().getAdapter())
					.getYears());

			outState.putIntArray("terms", ((CoursesArrayAdapter) getListView().getAdapter())
					.getTerms());
		}
	}

	public Course getSelectedCourse() {
		// checkedPosition starts at 0, so before any click this returns the first row's course.
		return (Course) getListView().getAdapter().getItem(checkedPosition);
	}

	public boolean isDualPane() {
		return dualPane;
	}

	/**
	 * Used for loading courses using Moodle
	 */
	private class LoadCoursesTask extends AsyncTask<Void, Void, ArrayList<Course>> {
		private final MoodleClient dataSource;

		LoadCoursesTask() {
			dataSource = MoodleClient.getInstance(getContext());
		}

		@Override
		protected ArrayList<Course> doInBackground(Void... params) {
			ArrayList<Course> courses = null;

			// fetch the courses for this user and store in database
			try {
				// The courses are stored and then read back from the database, so the returned
				// list matches what loadCourses shows. If getCourses throws, nothing is stored,
				// courses stays null and the empty text is shown.
				courses = dataSource.getCourses();

				StatisticsDataSource db = new StatisticsDataSource(getContext());
				db.open();
				db.insertCourses(courses);
				courses = db.getAllCourses(false, true);
				db.close();
			} catch (MoodleException e) {
				Log.d("CoursesFragment", "doInBackground: LoginException=" + e.getMessage());
				showLoginDialog();
			}

			return courses;
		}

		@Override
		protected void onCancelled(ArrayList<Course> courses) {
			// Renders the partial result exactly as showCourses does.
			setListShown(true);

			if (courses == null) {
				setEmptyText(getResources().getString(R.string.courses_no_courses));
			} else {
				CoursesArrayAdapter adapter = new CoursesArrayAdapter(getActivity(), courses);
				setCourseAdapter(adapter, true);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Course> courses) {
			showCourses(courses);
		}

		@Override
		protected void onPreExecute() {
			// Hides the list so the progress indicator shows until a result arrives.
			setListShown(false);
		}
	}
}
