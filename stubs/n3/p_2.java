package n3;

/**
 * Stand-in for a Firebase Remote Config value, under the shortened names the app calls: getSource() tells where
 * the value comes from (0 static default, 1 in-app default, 2 remote), a() is the value as a string.
 */
public interface p_2
{
    int getSource();

    String a();
}
