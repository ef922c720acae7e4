package se.peldelin.roberi.moodle;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.model.Course;

/**
 * List-Adapter.
 * Creates the course-rows.
 */
public class CoursesArrayAdapter extends ArrayAdapter<Course> {

    private final Context context;
    private final ArrayList<Course> courses;

    private ArrayList<Course> shownCourses;  // the filtered course list the user sees
    private CourseFilter courseFilter;

    /**
     * Creates the object.
     * @param context Context of parent to forward to constructor.
     * @param courses Collection of courses.
     */
    public CoursesArrayAdapter(Context context, ArrayList<Course> courses) {
        // The base adapter holds the caller's list itself, and clear and add in publishResults
        // change that list.
        super(context, R.layout.list_row_courses, courses);
        this.context = context;
        // Separate copies keep the full course list intact while the base adapter's contents are
        // cleared and refilled by filtering.
        this.courses = new ArrayList<>(courses);
        this.shownCourses = new ArrayList<>(courses);
    }

    /**
     * Returns an array of names.
     * @return Names of courses.
     */
    public String[] getNames() {
        // Covers the full list, not the filtered one, so index i refers to the same course in
        // every getter.
        String[] names = new String[this.courses.size()];

        for (int i = 0; i < this.courses.size(); ++i) {
            names[i] = this.courses.get(i).getName();
        }

        return names;
    }

    /**
     * Returns an array of codes.
     * @return Codes of courses.
     */
    public String[] getCodes() {
        String[] codes = new String[this.courses.size()];

        for (int i = 0; i < this.courses.size(); ++i) {
            codes[i] = this.courses.get(i).getCourseCode();
        }

        return codes;
    }

    /**
     * Returns an array of periods.
     * @return Periods of courses.
     */
    public int[] getTerms() {
        // Holds periods; performFiltering reads period 2 as HT and any other value as VT.
        int[] terms = new int[this.courses.size()];
        for (int i = 0; i < this.courses.size(); ++i) {
            terms[i] = this.courses.get(i).getTerm();
        }
        return terms;
    }

    /**
     * Returns an array of years.
     * @return Years of courses.
     */
    public int[] getYears() {
        int[] years = new int[this.courses.size()];

        for (int i = 0; i < this.courses.size(); ++i) {
            years[i] = this.courses.get(i).getYear();
        }

        return years;
    }

    /**
     * Returns a collection of our courses.
     * @return Collection of our courses.
     */
    public ArrayList<Course> getShownCourses() {
        // Returns the live list; it is replaced on each filter publish, so earlier references go
        // stale.
        return shownCourses;
    }

    @Override
    public Filter getFilter() {
        if (courseFilter == null) {
            courseFilter = new CourseFilter();
        }
        return courseFilter;
    }

    @Override
    public View getView(
            final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call; convertView is never reused.
        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(
                R.layout.list_row_courses, parent, false);

        final TextView listRowCoursesName = view.findViewById(R.id.list_row_courses_name);

        final ImageView listRowCoursesNewAssignments = view.findViewById(
                R.id.list_row_courses_new_assignment);

        final ImageView listRowCoursesNewForumPosts = view.findViewById(
                R.id.list_row_courses_new_forum_post);

        // Position indexes shownCourses, which publishResults keeps equal to the adapter's
        // contents.
        listRowCoursesName.setText(shownCourses.get(position).getCourseCode());
        // Both indicators and their container are always hidden, whatever the course holds.
        listRowCoursesNewAssignments.setVisibility(View.GONE);
        listRowCoursesNewForumPosts.setVisibility(View.GONE);

        final LinearLayout listRowCoursesImages = view.findViewById(R.id.list_row_courses_images);

        listRowCoursesImages.setVisibility(View.GONE);

        return view;
    }

    /**
     * Filters the courses on year and period ("year - HT" or "year - VT"),
     * several filters separated by ';'.
     */
    private class CourseFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.d("CoursesArrayAdapter", "performFiltering: " + constraint);
            final FilterResults results = new FilterResults();
            ArrayList<Course> filtered;
            // Several filters are split on ';', for example "2023 - HT;2022 - VT" becomes two
            // filters; matching ignores case.
            String[] filters = constraint.toString().toLowerCase().split(";");

            // no filter: show all
            if (constraint.length() == 0) {
                filtered = new ArrayList<>(courses);
                results.values = filtered;
                results.count = filtered.size();
            }
            // only show certain ones
            else {
                // Filtering runs off the UI thread, so it iterates a copy of the full list.
                final ArrayList< Course> coursesList = new ArrayList<>(courses);
                filtered = new ArrayList<>();

                String period;
                for (int i = 0, l = coursesList.size(); i < l; ++i) {
                    final Course course = coursesList.get(i);

                    // Builds the text compared with each filter, for example year 2023 and period
                    // 2 give "2023 - HT"; spacing must match exactly, so "2023-HT" never matches.
                    period = course.getYear() + " - "
                            + (course.getTerm() == 2 ? "HT" : "VT");

                    for (String filter: filters) {
                        if (period.equalsIgnoreCase(filter)) {
                            filtered.add(course);
                            // Stops after the first matching filter, so a course is added once
                            // even if filters repeat.
                            break;
                        }
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        /**
         * The cast holds because performFiltering always stores an ArrayList of courses.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(
                CharSequence constraint, FilterResults results) {
            // add the new created filtered list to the filtered course list
            shownCourses = (ArrayList<Course>) results.values;
            // Clearing and re-adding makes the adapter show only the filtered courses, in their
            // original order.
            clear();
            for (int i = 0, l = shownCourses.size(); i < l; ++i) {
                final Course course = shownCourses.get(i);
                add(course);
            }
        }
    }
}
