package torvito.database;

/**
 * Sync state of one offer (keyed by its id in the maps that carry it).
 */
public class SyncTable {
    public String id;
    public long syncedAt;
}
