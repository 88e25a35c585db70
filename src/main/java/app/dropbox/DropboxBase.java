/*
 * Builds the client's route groups, including a ServiceHolder, each from the same RawClient, so
 * every group sends its requests through one shared session. Subclasses supply that RawClient.
 * Only the files group has a public accessor here; the other groups are private fields with no
 * getter in this class.
 */
package app.dropbox;

import app.dropbox.account.AccountRoutes;
import app.dropbox.contacts.ContactsRoutes;
import app.dropbox.files.FilesRoutes;
import app.dropbox.paper.PaperRoutes;
import app.dropbox.sharing.SharingRoutes;
import app.dropbox.team.TeamRoutes;
import app.dropbox.teamlog.TeamLogRoutes;
import app.dropbox.users.UsersRoutes;
import app.dropbox.view.ViewRoutes;
import app.model.ServiceHolder;

public class DropboxBase {
    /**
     * Protected so subclasses can reach the session that every route group shares; it is set once
     * in the constructor.
     */
    protected final RawClient rawClient;
    private final ServiceHolder auth2Routes;
    private final UsersRoutes usersRoutes;
    private final AccountRoutes accountRoutes;
    private final FilesRoutes filesRoutes;
    private final SharingRoutes sharingRoutes;
    private final PaperRoutes paperRoutes;
    private final TeamRoutes teamRoutes;
    private final TeamLogRoutes teamLogRoutes;
    private final ContactsRoutes contactsRoutes;
    private final ViewRoutes viewRoutes;

    protected DropboxBase(RawClient rawClient) {
        this.rawClient = rawClient;
        this.usersRoutes = new UsersRoutes(rawClient);
        this.accountRoutes = new AccountRoutes(rawClient);
        this.sharingRoutes = new SharingRoutes(rawClient);
        this.paperRoutes = new PaperRoutes(rawClient);
        this.teamRoutes = new TeamRoutes(rawClient);
        this.auth2Routes = new ServiceHolder(rawClient);
        this.filesRoutes = new FilesRoutes(rawClient);
        this.teamLogRoutes = new TeamLogRoutes(rawClient);
        this.contactsRoutes = new ContactsRoutes(rawClient);
        this.viewRoutes = new ViewRoutes(rawClient);
    }

    /**
     * Returns the same FilesRoutes instance on every call.
     */
    public FilesRoutes files() {
        return this.filesRoutes;
    }
}
