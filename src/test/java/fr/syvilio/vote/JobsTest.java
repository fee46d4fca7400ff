package fr.syvilio.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.VoteApi;

/**
 * The plug-in's jobs, each run as an admin or a player would: SyvilioVotePlugin loaded by the
 * stand-in server from its plugin.yml, talking to the vote API stand-in on a free loopback port.
 */
class JobsTest {

    private static final String TOKEN = "jeton-de-test";

    @TempDir
    File dir;
    private VoteApi api;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        api = new VoteApi(0, TOKEN);
        // The constructor already loads and enables the plug-in, so its start-up lines and the
        // default config.yml exist before any test body runs.
        server = new StandInServer(dir, getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
        api.stop();
    }

    private Path config() {
        return new File(dir, "plugins/SyvilioVote/config.yml").toPath();
    }

    /** Edits plugins/SyvilioVote/config.yml as an admin would: each pair of texts is a replacement. */
    private void edit(String... pairs) throws IOException {
        String yaml = new String(Files.readAllBytes(config()), "UTF-8");
        // pairs holds find and replace texts in turn, so an odd count fails on pairs[i + 1];
        // String.replace swaps every occurrence and does nothing when the text is absent, so a
        // pair that no longer matches the default config leaves the file unchanged.
        for (int i = 0; i < pairs.length; i += 2) yaml = yaml.replace(pairs[i], pairs[i + 1]);
        Files.write(config(), yaml.getBytes("UTF-8"));
    }

    /** Sets the token and points api-url at the API stand-in, applies {@code pairs}, then reloads. */
    private void configure(String... pairs) throws IOException {
        edit("COLLE_TON_TOKEN_ICI", TOKEN, "https://syvilio.fr/api/v1", apiUrl());
        edit(pairs);
        server.console("servotevote reload");
    }

    private String apiUrl() {
        return "http://127.0.0.1:" + api.getPort() + "/api/v1";
    }

    /** The plug-in's own API client, to look at the votes held by the API stand-in. */
    private ApiClient client() {
        return new ApiClient(apiUrl(), TOKEN, "test");
    }

    private int count(String text) {
        int n = 0;
        // output is appended to from async threads; copying it first (the synchronized list's
        // toArray holds its lock) avoids iterating it while a line is being added.
        for (String line : new ArrayList<String>(server.output)) {
            if (line.contains(text)) n++;
        }
        return n;
    }

    private boolean printed(String text) {
        return count(text) > 0;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Ticks the main thread until {@code text} is printed: API answers arrive on async threads. */
    private void await(String text) throws InterruptedException {
        // Up to 2000 rounds of at least 5 ms, so about ten seconds before giving up; each round
        // also moves the scheduler clock on by one tick, so timers keep advancing while waiting.
        for (int i = 0; i < 2000 && !printed(text); i++) {
            server.tick();
            Thread.sleep(5);
        }
        assertTrue(printed(text), "never printed: " + text);
    }

    /** Gives work started on async threads the time to come back, for checks that nothing came. */
    private void settle() throws InterruptedException {
        // About 40 ticks and 200 ms, enough for a loopback answer in these tests; used only before
        // asserting that something did not happen.
        for (int i = 0; i < 40; i++) {
            server.tick();
            Thread.sleep(5);
        }
    }

    @Test
    void startWritesDefaultConfigAndStaysInactiveUntilATokenIsSet() throws Exception {
        String yaml = new String(Files.readAllBytes(config()), "UTF-8");
        assertTrue(yaml.contains("server-token: \"COLLE_TON_TOKEN_ICI\""));
        assertTrue(printed("[SyvilioVote] WARNING: Aucun token configuré"));
        assertFalse(printed("Prêt"));

        // Only the token is set, with api-url still at its default, and the ready line is asserted
        // right after construction with no ticks, so start-up prints it from the token alone.
        edit("COLLE_TON_TOKEN_ICI", TOKEN);
        // A new server over the same folder keeps the edited config.yml, as a restart would, and
        // its constructor repoints Bukkit's static server at itself.
        server.stop();
        server = new StandInServer(dir, getClass().getClassLoader());
        assertTrue(printed("[SyvilioVote] INFO: Prêt : récompenses de vote automatiques (toutes les 60 s) et via /vote."));
    }

    @Test
    void voteIsRefusedToTheConsoleAndWithoutToken() {
        server.console("vote");
        assertTrue(printed("[console] Cette commande est réservée aux joueurs."));
        server.console("join Steve");
        // A player passes the players-only check, so the missing token is what gets reported
        // instead.
        server.console("as Steve vote");
        assertTrue(printed("[Steve] §cLe vote n'est pas encore configuré sur ce serveur."));
    }

    @Test
    void voteClaimsAndRewardsOnce() throws Exception {
        api.vote("Steve");
        configure();
        server.console("join Steve");
        server.console("join Alex");
        server.console("as Steve vote");
        assertTrue(printed("[Steve] §eVote pour le serveur ici : §bhttps://syvilio.fr"));
        assertTrue(printed("[Steve] §7Vérification de ton vote..."));
        await("[SyvilioVote] INFO: Récompense de vote livrée à Steve.");
        assertTrue(printed("[command] give Steve diamond 1"));
        assertTrue(printed("[Steve] §aMerci pour ton vote, Steve ! Voici ta récompense."));
        assertTrue(printed("[broadcast] §6Steve §ea voté pour le serveur sur §6https://syvilio.fr§e, merci !"));

        // Three more /vote runs follow: already claimed, no vote found, and API down; the final
        // count shows that only the first one gave a reward.
        server.console("as Steve vote");
        await("[Steve] §cTu as déjà récupéré la récompense de ton dernier vote.");
        server.console("as Alex vote");
        await("[Alex] §cAucun vote trouvé pour Alex. Vote sur §bhttps://syvilio.fr §cpuis retape /vote.");

        api.stop();
        server.console("as Steve vote");
        await("[Steve] §cImpossible de vérifier ton vote pour le moment, réessaie plus tard.");
        // The network cause goes to the log, while the player only gets the generic retry message.
        assertTrue(printed("[SyvilioVote] WARNING: Réclamation du vote de Steve impossible : réseau : "));
        assertEquals(1, count("[command] give Steve"));
    }

    @Test
    void autoClaimRewardsOnlineVotersOnly() throws Exception {
        api.vote("Alex");
        // The vote is stored under a lowercase name while the player joins as Steve, so the match
        // ignores case and the reward command uses the online name.
        api.vote("steve");
        configure();
        server.console("join Steve");
        // 599 ticks at 20 per second is just under 30 s with no reward yet; the extra ticks of
        // await then reach the first automatic round.
        tick(599);
        assertFalse(printed("[command]"));
        await("[command] give Steve diamond 1");
        assertTrue(printed("[Steve] §aMerci pour ton vote, Steve !"));

        List<ApiClient.Vote> votes = client().lastVotes();
        // Alex voted first yet sits at index 1, so the newest vote comes first; Alex never joined,
        // so that vote stays unclaimed and the name is never printed.
        assertEquals("Alex", votes.get(1).playerName);
        assertTrue(votes.get(0).claimed);
        assertFalse(votes.get(1).claimed);
        assertFalse(printed("Alex"));
    }

    @Test
    void autoClaimWarnsOncePerOutage() throws Exception {
        configure();
        api.stop();
        // Two automatic rounds run with the API stopped; the count after both shows that the
        // second failure adds no warning.
        tick(600);
        await("[SyvilioVote] WARNING: Vérification automatique des votes impossible : réseau : ");
        tick(600);
        settle();
        assertEquals(1, count("Vérification automatique des votes impossible"));
    }

    @Test
    void reloadRereadsConfigAndRestartsTheTimer() throws Exception {
        server.console("servotevote reload");
        // With no token the reload still succeeds, and it says why the plug-in stays inactive.
        assertTrue(printed("[console] §aSyvilioVote : configuration rechargée.§c (token manquant)"));

        configure();
        edit("enabled: true", "enabled: false");
        server.console("servotevote reload");
        assertTrue(printed("[SyvilioVote] INFO: Prêt : récompenses de vote via /vote uniquement."));
        // An exact match rather than contains, so the "(token manquant)" suffix must be gone now
        // that a token is set.
        assertTrue(server.output.contains("[console] §aSyvilioVote : configuration rechargée."));
        api.vote("Steve");
        server.console("join Steve");
        // Twice the first-round delay seen in the other tests, with a vote waiting and its player
        // online, yet no command runs while enabled is false.
        tick(1200);
        settle();
        assertFalse(printed("[command]"));

        edit("enabled: false", "enabled: true", "interval-seconds: 60", "interval-seconds: 10");
        server.console("servotevote reload");
        // interval-seconds 10 is announced as 30 s, so an interval that short is raised; the first
        // round again comes after about 600 ticks.
        assertTrue(printed("Prêt : récompenses de vote automatiques (toutes les 30 s) et via /vote."));
        tick(599);
        assertFalse(printed("[command]"));
        await("[command] give Steve diamond 1");
    }

    @Test
    void checkReportsWhatTheApiSays() throws Exception {
        server.console("servotevote check");
        assertTrue(printed("[console] §cToken manquant dans config.yml."));

        configure();
        server.console("servotevote check");
        await("[console] §aConnexion à Syvilio OK : le token est valide et l'API de vote est active.");

        // Replaces the token text wherever it appears in the file, turning the valid token into
        // one the API refuses with 401.
        edit(TOKEN, "mauvais-jeton");
        server.console("servotevote reload");
        server.console("servotevote check");
        await("[console] §cRefusé par Syvilio (401) : Token invalide ou manquant.");

        api.stop();
        server.console("servotevote check");
        await("[console] §cSyvilio est injoignable : ");
    }

    @Test
    void testRunsTheRewardCommandsWithoutClaiming() throws Exception {
        server.console("servotevote test Steve");
        assertTrue(printed("[console] §cToken manquant dans config.yml."));

        api.vote("Steve");
        configure();
        server.console("servotevote test");
        // From the console, test with no name and test for a player who is not online both get
        // this prompt, hence the count of 2.
        server.console("servotevote test Steve");
        assertEquals(2, count("[console] §cIndique un joueur en ligne : /servotevote test <joueur>"));

        server.console("join Steve");
        // Run by a player with no name given, the test targets that player.
        server.console("as Steve servotevote test");
        assertTrue(printed("[command] give Steve diamond 1"));
        assertTrue(printed("[command] xp add Steve 100 points"));
        assertTrue(printed("[Steve] §aMerci pour ton vote, Steve !"));
        assertTrue(printed("[Steve] §aRécompenses de test exécutées pour Steve (aucun vote n'est consommé)."));
        // The vote recorded earlier can still be claimed afterwards, which shows that the test run
        // consumed nothing.
        assertEquals(1, client().claim("Steve"));
    }

    @Test
    void unknownOrMissingSubcommandShowsHelp() {
        server.console("servotevote");
        server.console("servotevote inconnu");
        assertEquals(2, count("[console] §e/servotevote reload§7 — recharge config.yml"));
        assertEquals(2, count("[console] §e/servotevote check§7 — teste le token et la connexion"));
        assertEquals(2, count("[console] §e/servotevote test [joueur]§7 — exécute les commandes de récompense"));
    }

    @Test
    void tabCompletesSubcommandsByPrefix() {
        // Each completion list is printed as "[tab] " plus its toString; the trailing space leaves
        // an empty last word, which every subcommand matches, while after test and for vote
        // nothing is offered.
        server.console("tab servotevote re");
        server.console("tab servotevote ");
        server.console("tab servotevote test ");
        server.console("tab vote ");
        List<String> completions = new ArrayList<String>();
        for (String line : server.output) {
            if (line.startsWith("[tab] ")) completions.add(line);
        }
        assertEquals(Arrays.asList("[tab] [reload]", "[tab] [reload, check, test]", "[tab] []", "[tab] []"),
            completions);
    }

    @Test
    void stopEndsPollingAndDropsAnswersThatComeLater() throws Exception {
        api.vote("Steve");
        configure();
        server.console("join Steve");
        synchronized (api) {
            // The API stand-in answers under this lock, so the claim is still in flight at the stop.
            server.console("as Steve vote");
            // The plug-in is disabled while its claim is still waiting, so the answer only arrives
            // once this block releases the lock.
            server.stop();
        }
        // Waits up to about 2 s for the API side to mark the vote claimed, which shows that the
        // answer was sent; the 1300 ticks after that give any callback and timer round the chance
        // to run before checking that none of them rewarded anyone.
        for (int i = 0; i < 400 && !client().lastVotes().get(0).claimed; i++) Thread.sleep(5);
        tick(1300);
        settle();
        assertFalse(printed("[command]"));
        assertFalse(printed("Merci pour ton vote"));
    }
}
