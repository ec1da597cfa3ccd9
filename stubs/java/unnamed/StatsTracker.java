// Stand-in for the bundled payment SDK's usage statistics, which GameScreen only stores.
package unnamed;

final class StatsTracker {
}
