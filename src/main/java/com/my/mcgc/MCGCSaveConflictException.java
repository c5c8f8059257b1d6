package com.my.mcgc;

/**
 * This exception contains server save (its revision and description). You can compare
 * server save and you own and resolve the conflict.
 *
 * If you want to take server save to your local storage, call MCGCSave.update
 * for a save with the same name.
 */
public class MCGCSaveConflictException extends MCGCException {

    private final MCGCSave mServerSave;

    /**
     * Only MCGCSave creates this, passing a server save that holds the revision and description
     * but not the data.
     */
    MCGCSaveConflictException(MCGCSave serverSave) {
        super(ERROR_SAVE_CONFLICT);
        mServerSave = serverSave;
    }

    /**
     * Returns save that is stored on server
     * @return Save that is stored on server
     */
    public MCGCSave serverSave() {
        return mServerSave;
    }
}
