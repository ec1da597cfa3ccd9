// Stand-in for the bundled payment SDK's user profile, which GameScreen only stores.
package unnamed;

final class Profile {
}
