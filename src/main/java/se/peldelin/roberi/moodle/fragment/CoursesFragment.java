package se.peldelin.roberi.moodle.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import b.g.a.A;
import b.g.a.S;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.CoursesArrayAdapter;
import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.MoodleException;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.activity.AssignmentStatisticsActivity;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Course;

public class CoursesFragment extends S {
	private int checkedPosition = 0;
	private boolean dualPane;

	private void showCourses(ArrayList<Course> courses) {
		g(true);

		if (courses == null) {
			b(u().getString(R.string.courses_no_courses));
		} else {
			CoursesArrayAdapter adapter = new CoursesArrayAdapter(d(), courses);
			setCourseAdapter(adapter, true);
		}
	}

	private void loadCourses() {
		StatisticsDataSource dataSource = new StatisticsDataSource(k());
		dataSource.open();
		ArrayList<Course> courses = dataSource.getAllCourses2(false, true);
		dataSource.close();
		showCourses(courses);
	}

	/**
	 * Shows a login dialog to re-new the authentication towards Moodle.
	 */
	private void showLoginDialog() {
		new LoginExceptionDialogFragment().a(p(), "login");
	}

	@Override
	public void O() {
		super.O();
		loadCourses();
	}

	public void setCourseAdapter(ListAdapter courseAdapter, boolean forceUpdate) {
		super.a(courseAdapter);
	}

	@Override
	public void a(ListView l, View v, int position, long id) {
		showCourseDetails(position);
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);

		View detailsFrame = d().findViewById(R.id.courseDetails);
		// Dual-pane mode depends on the courseDetails view being present and visible in the
		// hosting layout.
		dualPane = (detailsFrame != null) && (detailsFrame.getVisibility() == View.VISIBLE);

		Log.d("CoursesFragment", "onActivityCreated: dualPane=" + dualPane);

		if (dualPane) {
			ca().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		// A restored state reads courses from the local database only. A fresh start fetches them
		// from Moodle in the background.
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
		Course course = (Course) ca().getAdapter().getItem(index);

		Log.d("CoursesFragment", "showDetails: selected index=" + index);
		Log.d("CoursesFragment", "showDetails: selected course=" + course.getName());

		if (dualPane) {
			ca().setItemChecked(index, true);

			AssignmentStatsFragment stats = (AssignmentStatsFragment)
					p().a(R.id.assignments_statistics);

			// The stats fragment is replaced only when the selected course differs. The old
			// loading task is cancelled first.
			if (stats == null || !stats.getCourse().equals(course)) {
				if (stats != null) {
					stats.cancelLoading();
				}

				AssignmentStatsFragment fragment = AssignmentStatsFragment.newInstance(course);
				A transaction = p().a();
				transaction.b(R.id.assignments_statistics, fragment, "STATS");
				// fade transition
				transaction.a(4099);
				transaction.a();
			}
		} else {
			// otherwise we need to start a new activity
			// to display it
			Intent intent = new Intent();
			intent.setClass(d(), AssignmentStatisticsActivity.class);
			// These extra keys match the argument keys that AssignmentStatsFragment.newInstance
			// writes.
			intent.putExtra("name", course.getName());
			intent.putExtra("id", course.getId());
			intent.putExtra("year", course.getTerm());
			intent.putExtra("term", course.getYear());
			intent.putExtra("newAssignments", course.hasNewAssignments());
			intent.putExtra("newForumPosts", course.hasNewForumPosts());

			a(intent);
		}
	}


	/**
	 * Returns null when the adapter has no shown courses. Otherwise the ids follow the shown
	 * order.
	 */
	public String[] getCourseIds() {
		ArrayList<Course> courses = ((CoursesArrayAdapter) ca().getAdapter())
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
	public void e(Bundle outState) {
		Log.d("CoursesFragment", "onSaveInstanceState: ");
		super.e(outState);
		outState.putInt("curChoice", checkedPosition);

		// Before an adapter is set, only curChoice is saved.
		if ((CoursesArrayAdapter) ca().getAdapter() != null) {
			outState.putStringArray("names", ((CoursesArrayAdapter) ca().getAdapter())
					.getCodes());

			outState.putStringArray("ids", ((CoursesArrayAdapter) ca().getAdapter())
					.getNames());

			outState.putIntArray("years", ((CoursesArrayAdapter) ca().getAdapter())
					.getNumbers());

			outState.putIntArray("terms", ((CoursesArrayAdapter) ca().getAdapter())
					.getTypes());
		}
	}

	public Course getSelectedCourse() {
		// checkedPosition starts at 0 and is restored from curChoice, so this returns the first
		// course until one is chosen.
		Course course = (Course) ca().getAdapter().getItem(checkedPosition);
		return course;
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
			dataSource = MoodleClient.getInstance(k());
		}

		@Override
		protected ArrayList<Course> doInBackground(Void... params) {
			ArrayList<Course> courses = null;

			// fetch the courses for this user and store in database
			try {
				courses = dataSource.getCourses();

				StatisticsDataSource db = new StatisticsDataSource(k());
				db.open();
				db.insertCourses(courses);
				// The list shown is re-read from the database after inserting, not the list the
				// server returned.
				courses = db.getAllCourses2(false, true);
				db.close();
			} catch (MoodleException e) {
				// A MoodleException leaves courses null, which leads to the no-courses message.
				Log.d("CoursesFragment", "doInBackground: LoginException=" + e.getMessage());
				showLoginDialog();
			}

			return courses;
		}

		@Override
		protected void onCancelled(ArrayList<Course> courses) {
			g(true);

			// Handles the result the same way showCourses does: null gives the no-courses message.
			if (courses == null) {
				b(u().getString(R.string.courses_no_courses));
			} else {
				CoursesArrayAdapter adapter = new CoursesArrayAdapter(d(), courses);
				setCourseAdapter(adapter, true);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Course> courses) {
			showCourses(courses);
		}

		@Override
		protected void onPreExecute() {
			g(false);
		}
	}
}
