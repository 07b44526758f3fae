// Stand-in for androidx fragment's ListFragment (served only as an AAR): the framework ListFragment,
// which AppCompatActivity's fragment manager (the framework one) takes.
package androidx.fragment.app;

public class ListFragment extends android.app.ListFragment {
}
