/*
 * Runs the client side of automatic transcription against a remote server: it uploads one media
 * file per speaker, starts the server job, follows it over a STOMP WebSocket, then downloads the
 * result zip and moves it to the transcript location. The phase property of
 * StatusService.getTransferProgressInfo() drives the flow. Setting UPLOADING, GENERATING or
 * DOWNLOADING fires the listener registered in setup, which runs the matching handler, and
 * failures or cancels set the phase back to IDLE. Short JSON calls use a reactive WebClient rooted
 * at licenseServerUrl. File uploads and downloads use blocking Apache HttpClient requests on
 * background threads so progress can be counted byte by byte. While those requests are in flight
 * they sit in a static set, so cancelAllOngoingTransfers can abort them.
 */
package eu.mimerix.easytranscript3.networking.automatictranscription;

import eu.mimerix.easytranscript3.GUIState;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.CredentialsUtils;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETButtonType;
import eu.mimerix.easytranscript3.commons.fx.alerts.ETDialog;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.io.ZipService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptCreationInfo;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.AutomaticTranscriptStatus;
import eu.mimerix.easytranscript3.commons.types.automatictranscript.Person;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.CloseDialog;
import eu.mimerix.easytranscript3.networking.license.LicenseService;

import io.netty.channel.ConnectTimeoutException;
import io.netty.resolver.DefaultAddressResolverGroup;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import javax.security.auth.login.AccountExpiredException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.AbstractExecutionAwareRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.jetbrains.annotations.NotNull;
import org.reactfx.EventStreams;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientException;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/**
 * Services for automatic transcription.
 * <p>
 * Handles create, check status and download operations.
 */
@Service
@Slf4j
public class AutomaticTranscriptionService {

    /**
     * Apache requests currently in flight, shared by every instance and every worker thread. Every
     * access synchronizes on the set itself, because uploads run in parallel on pool threads while
     * cancellation can come from any thread. An aborted request makes its upload or download code
     * take the "aborted" path.
     */
    private static final HashSet<HttpRequestBase> ongoingRequests = new HashSet<>();
    /**
     * Value that handleGeneratingPhase writes into reconnectTriesLeft each time generation begins.
     * Until then the field starts at this plus 7, which is 10.
     */
    @Getter
    private static final int MAX_RECONNECT_TRIES = 3;
    /**
     * Counts total download attempts, not extra ones. With 3, downloadTranscript tries at most
     * three times and sleeps only between them.
     */
    private static final int MAX_DOWNLOAD_RETRIES = 3;
    /**
     * Pause between timed-out download attempts. Two pauses of 2000 ms add up to at most 4 seconds
     * of waiting on top of the attempts themselves.
     */
    private static final long DOWNLOAD_RETRY_DELAY_MS = 2000;
    /**
     * Path segment for the Apache requests. Those requests have no base URL, so they build an
     * absolute URL as licenseServerUrl + "/projects/" + ids. The WebClient calls instead pass
     * relative "/projects..." paths.
     */
    @Getter
    private final String projectsRoute = "/projects/";

    @Getter
    private final LicenseService licenseService;
    @Getter
    private final CloseDialog closeDialog;
    @Getter
    private final ZipService zipService;
    @Getter
    private final LoadTranscriptService loadTranscriptService;
    @Getter
    private final StatusService statusService;

    /**
     * Property to control the visibility of the status information popover
     *
     * @return Property indicating if status information should be shown
     */
    @Getter
    private final BooleanProperty showStatusInfoPopOver = new SimpleBooleanProperty();

    /**
     * Latest status received from the automatic transcription service
     *
     * @return Property containing the latest status received
     */
    @Getter
    private final SimpleObjectProperty<AutomaticTranscriptStatus> latestStatus = new SimpleObjectProperty<>(null);

    /**
     * Timeouts of 30 seconds each for leasing a pooled connection, connecting, and waiting between
     * socket reads. Expect-continue lets the server reject an upload before the file body is sent.
     * This field must stay declared above httpClientBuilder: field initializers run in text order,
     * and moving it lower would hand the builder a null config.
     */
    @Getter
    RequestConfig defaultRequestConfig = RequestConfig
            .custom()
            .setExpectContinueEnabled(true)
            .setConnectionRequestTimeout(30000)
            .setSocketTimeout(30000)
            .setConnectTimeout(30000)
            .build();


    /**
     * Template for the Apache clients. Each upload and each download attempt builds its own
     * CloseableHttpClient from it and closes that client with try-with-resources, so no client
     * outlives its request.
     */
    @Getter
    private final HttpClientBuilder httpClientBuilder = HttpClients.custom()
            .setDefaultRequestConfig(defaultRequestConfig);

    @Getter
    private WebClient webClient;
    /**
     * Injected from the easytranscript.license-server-url property. It serves as the WebClient
     * base URL, as the prefix of absolute Apache URLs, and with "/stomp" appended as the WebSocket
     * endpoint.
     */
    @Getter
    @Value("${easytranscript.license-server-url}")
    private String licenseServerUrl;
    /**
     * Max upload size for one transcription job in bytes
     *
     * @return the maximum upload size in bytes
     */
    private long maxUploadSize = 20000000;
    /**
     * Set only in retrieveMaxUploadSize after a successful response. Until then maxUploadSize
     * keeps its default of 20000000 bytes, and getMaxUploadSize keeps asking the server.
     */
    @Getter
    private boolean maxUploadSizeRetrieved = false;
    /**
     * Reconnect tries when connecting to a websocket that disconnected before result was fetched.
     *
     * @return number of maximum reconnect tries
     */
    @Getter
    @Setter
    private int reconnectTriesLeft = MAX_RECONNECT_TRIES + 7;
    /**
     * Created on first use by getWebSocketClient and then reused for every later connection.
     */
    @Getter
    private WebSocketStompClient stompClient;

    /**
     * Constructor for the AutomaticTranscriptionService
     * Initializes all required services and components
     *
     * @param licenseService       Service for handling license operations
     * @param loadTranscriptService Service for loading transcripts
     * @param closeDialog          Close dialog component
     * @param statusService        Service for status updates and tracking
     * @param zipService           Service for handling zip file operations
     */
    public AutomaticTranscriptionService(LicenseService licenseService, LoadTranscriptService loadTranscriptService, CloseDialog closeDialog, StatusService statusService, ZipService zipService) {
        // Spring supplies these collaborators by constructor injection. The @Value field and
        // webClient are filled in later, before setup runs.
        this.licenseService = licenseService;
        this.statusService = statusService;
        this.loadTranscriptService = loadTranscriptService;
        this.closeDialog = closeDialog;
        this.zipService = zipService;
    }

    /**
     * Aborts every registered Apache request and empties the set while holding its lock, so no
     * upload or download can register or unregister halfway through. Upload threads then see
     * post.isAborted() and record a RequestAbortedException. Download threads stop copying and
     * return null.
     */
    public static void cancelAllOngoingTransfers() {
        log.info("Cancelling all ongoing requests to STT.");
        synchronized (ongoingRequests) {
            ongoingRequests.forEach(AbstractExecutionAwareRequest::abort);
            ongoingRequests.clear();
        }
        // Sets IDLE unconditionally, even with nothing in flight. The phase listener ignores IDLE,
        // so no handler runs as a result.
        StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
    }


    /**
     * Generates the upload / download cancel alert
     *
     * @param isDownloading right now downloads running
     * @param isUploading   right now uploads running
     * @return ETDialog
     */
    public static ETDialog createUploadDownloadCancelAlert(final boolean isDownloading, final boolean isUploading) {

        log.debug("Creating upload download cancel alert ...");

        // Builds a Yes/No dialog but does not show it; the caller decides when and on which thread
        // to show it.
        ArrayList<ETButtonType> buttons = new ArrayList<>();
        ETButtonType buttonTypeYes = new ETButtonType(ButtonType.YES, true, false);
        ETButtonType buttonTypeNo = new ETButtonType(ButtonType.NO, false, false);
        buttons.add(buttonTypeYes);
        buttons.add(buttonTypeNo);

        String content = "";

        // Downloading wins when both flags are true. When neither is true the dialog keeps an
        // empty content string.
        if (isDownloading) {
            content = Utils.getLocaleBundle().getString("mainScreen.filesAreBeingDownloaded");
        } else if (isUploading) {
            content = Utils.getLocaleBundle().getString("mainScreen.filesAreBeingUploaded");
        }

        return ETDialog.createDialog(Utils.getLocaleBundle().getString("mainScreen.filesAutomaticTranscriptionNotificationTitle"),
                content,
                Modality.WINDOW_MODAL,
                buttons
        );
    }

    /**
     * Parse bytes as human-readable string using SI units
     *
     * @param bytes the bytes to parse
     * @return the bytes as a human-readable string
     */
    public static String humanReadableByteCountSI(long bytes) {
        // Values strictly between -1000 and 1000 are printed as plain bytes, for example 999 gives
        // "999 B".
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        // Holds the unit prefixes in order. The iterator starts on 'k', and each division by 1000
        // in the loop steps it to the next prefix.
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The threshold is 999_950 rather than 1_000_000, so that values which would print as
        // "1000.0 kB" move to the next unit. For example, 999_949 stays at 'k' and prints "999.9
        // kB". With 999_950 the loop runs once, giving 999 with 'M', which prints "1.0 MB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        // At this point bytes is still 1000 times the shown value. For example, 1_234_567 passes
        // the loop once to become 1234 with 'M', and 1234 / 1000.0 formats as "1.2 MB".
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }


    /**
     * Runs once after injection, when licenseServerUrl is available. It loads the license, wires
     * the phase listener and builds the WebClient.
     */
    @PostConstruct
    public void setup() {

        // load license from disk ...
        try {
            // A missing, expired or badly signed license is only logged here, so startup
            // continues. Later requests then depend on whatever CredentialsUtils yields.
            licenseService.loadLicenseFromDisk();
        } catch (SignatureException | AccountExpiredException | IOException e) {
            log.error("Could not load license from disk.", e);
        }
        // Registered once. Without it, phase changes would no longer start uploads, the WebSocket
        // connection or downloads.
        addPhaseListenerToTransferProgressInfo();

        // Reactor Netty client that resolves host names with DefaultAddressResolverGroup, Netty's
        // resolver backed by the JDK's own name lookup.
        HttpClient httpClient = HttpClient.create()
                .resolver(DefaultAddressResolverGroup.INSTANCE);

        webClient = WebClient.builder()
                .baseUrl(licenseServerUrl)
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }

    /**
     * Creates the client on first call and returns the cached one afterwards. SockJS runs over a
     * standard WebSocket transport, and the Jackson converter maps STOMP payloads to and from
     * JSON.
     */
    private WebSocketStompClient getWebSocketClient() {
        if (stompClient != null) {
            return stompClient;
        }
        List<Transport> transports = Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()));
        WebSocketClient client = new SockJsClient(transports);
        this.stompClient = new WebSocketStompClient(client);
        this.stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        return stompClient;
    }

    /**
     * Reacts only to actual changes of the phase value, so setting the phase it already has
     * triggers nothing. The handlers run on whichever thread set the phase.
     */
    private void addPhaseListenerToTransferProgressInfo() {
        EventStreams.changesOf(StatusService.getTransferProgressInfo().phaseProperty())
                .subscribe(
                        change -> {
                            log.debug("Transcript generation switched to phase: {}", change.getNewValue());
                            // Phases without a case, such as IDLE, fall through without action.
                            switch (change.getNewValue()) {
                                case UPLOADING -> handleUploadingPhase();
                                case GENERATING -> handleGeneratingPhase();
                                case DOWNLOADING -> handleDownloadingPhase();
                            }
                        }
                );
        log.debug("initialized event stream change listener for automatic transcription statuses.");
    }

    /**
     * Runs when the upload flow has started the job on the server. It resets the reconnect budget
     * to 3 and then opens the STOMP connection for the project uuid stored in
     * AutomaticTranscriptCreationInfo.
     */
    private void handleGeneratingPhase() {
        setReconnectTriesLeft(MAX_RECONNECT_TRIES);
        connectToWebSocket(AutomaticTranscriptCreationInfo.get().getUuid());
    }

    /**
     * Full upload-and-start sequence. It saves the creation info, informs the user, uploads all
     * media, and only if at least one person came back does it start the job and switch to
     * GENERATING.
     */
    private void handleUploadingPhase() {
        var info = AutomaticTranscriptCreationInfo.get();
        // Saving before any network call keeps the creation info on disk, so it survives a failure
        // or a restart during upload.
        info.save();

        showUploadInfoDialog();
        showStatusInfoPopOver.setValue(true);

        // Any upload error is handled here, which also sets IDLE and deletes the job. The error is
        // then turned into an empty list, so the chain below sees "nothing uploaded" instead of an
        // error.
        var uploadMono = uploadMediaFiles()
                .doOnError(Exception.class, this::handleMediaFileUploadError)
                .onErrorReturn(Collections.emptyList());

        // Only the auth header lookup happens on this line. The POST itself is sent when the chain
        // below subscribes to this Mono, after the uploads. Both doOnError steps react only to
        // HTTP error responses; other errors end up in the subscribe error callback.
        var startTranscriptionMono = startTranscription(AutomaticTranscriptCreationInfo.get().getUuid()).doOnError(WebClientResponseException.class, this::handleStartTranscriptionError)
                .doOnError(WebClientResponseException.class, e -> Utils.showGenericRequestErrorDialog());


        // Empty person list means uploads failed and were already handled. Returning an empty Mono
        // skips the start request and completes the chain quietly.
        uploadMono.flatMap(
                        personList -> {
                            if (personList.isEmpty()) {
                                return Mono.empty();
                            }
                            return startTranscriptionMono;
                        }
                )
                .subscribe(
                        res -> {
                            // On success with a 2xx status, setting GENERATING fires the phase
                            // listener, which runs handleGeneratingPhase. Any other status is only
                            // logged.
                            if (res == null) {
                                return;
                            }
                            log.info("Started transcript: {}", res.getStatusCode().value());
                            if (res.getStatusCode().is2xxSuccessful()) {
                                StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.GENERATING);
                            }
                        },
                        err -> log.error("Could not start transcription", err),
                        () -> log.info("Finished starting transcription")
                );
    }

    /**
     * Maps the HTTP status of a failed start request to a dialog. 401, 409 and 400 are checked
     * before the 4xx and 5xx ranges. Statuses outside all branches produce no dialog.
     */
    private void handleStartTranscriptionError(WebClientResponseException e) {
        HttpStatusCode statusCode = e.getStatusCode();
        // Comparing numeric values also covers status codes that are not members of the HttpStatus
        // enum.
        if (statusCode.value() == HttpStatus.UNAUTHORIZED.value()) {
            log.error("Got unauthorized error when trying to upload.");
            showUnauthorizedError();
        } else if (statusCode.value() == HttpStatus.CONFLICT.value()) {
            log.error("Got conflict error when trying to upload.");
            Platform.runLater(() -> ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectTitle"),
                            Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectGenericClientError"),
                            Modality.WINDOW_MODAL,
                            Collections.singletonList(new ETButtonType(ButtonType.OK, true, false)))
                    .showAndWait());
        } else if (statusCode.value() == HttpStatus.BAD_REQUEST.value()) {
            log.error("Got bad request error when trying to upload.");
            Platform.runLater(() -> ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectTitle"),
                            Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectAlreadyRunning"),
                            Modality.WINDOW_MODAL,
                            Collections.singletonList(new ETButtonType(ButtonType.OK, true, false)))
                    .showAndWait());
        } else if (statusCode.is4xxClientError()) {
            log.error("Got other client error when trying to upload.");
            Platform.runLater(() -> ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectTitle"),
                            Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToCreateProjectGenericClientError"),
                            Modality.WINDOW_MODAL,
                            Collections.singletonList(new ETButtonType(ButtonType.OK, true, false)))
                    .showAndWait());
        } else if (statusCode.is5xxServerError()) {
            log.error("Got server error when trying to upload.");
            Utils.showGenericResponseServerErrorDialog();
        }
    }

    /**
     * Application-modal notice about uploading for automatic transcription, posted to the JavaFX
     * thread so it can be called from any thread.
     */
    private void showUploadInfoDialog() {
        Platform.runLater(() -> {
            ETDialog.createDialog(
                            "",
                            Utils.getLocaleBundle().getString("createTranscriptScreen.uploadForAutomaticTranscriptionNotification"),
                            Modality.APPLICATION_MODAL,
                            Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))
                    ).showAndWait();
        });
    }

    /**
     * Asks the server to begin transcribing an already uploaded project with POST
     * /projects/{uuid}, returning an empty-bodied response entity.
     */
    public Mono<ResponseEntity<Void>> startTranscription(String uuid) {
        log.debug("Starting transcription of project with uuid {} ...", uuid);
        Consumer<HttpHeaders> headers = CredentialsUtils.getAuthHeadersConsumer();
        // Without credentials no request is built, and subscribers get a NullPointerException as
        // an error signal instead of a thrown exception.
        if (headers == null) {
            return Mono.error(NullPointerException::new);
        }
        // Relative path, resolved against the WebClient base URL.
        WebClient.RequestBodySpec uri = webClient.post()
                .uri("/projects/" + uuid);

        uri = uri.headers(headers);

        return uri.retrieve()
                .toBodilessEntity()
                .onErrorResume(WebClientResponseException.class, Mono::error);
    }


    /**
     * Downloads into the known transcript location. If no location is set yet, it first asks the
     * user to pick one, and cancelling goes back to IDLE.
     */
    private void handleDownloadingPhase() {
        // Wrapped in a Runnable so both the direct path and the dialog path start the same
        // download. asyncDownloadTranscript starts work on a pool thread as soon as it is called.
        Runnable download = () -> asyncDownloadTranscript(AutomaticTranscriptCreationInfo.get())
                .subscribe(
                        res -> {
                            log.info("Downloaded project successfully.");
                        });
        // A null location or an empty path string both count as "not chosen".
        if (AutomaticTranscriptCreationInfo.get().getTranscriptLocation() != null && !AutomaticTranscriptCreationInfo.get().getTranscriptLocation().toString().isEmpty()) {
            download.run();
        } else {
            // The dialog and the FileChooser must run on the JavaFX thread. The download itself
            // still runs on a pool thread, because asyncDownloadTranscript hands it off.
            Platform.runLater(() -> {
                ETButtonType chooseFolder = new ETButtonType(new ButtonType(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.chooseLocation"), ButtonBar.ButtonData.YES), true, false);
                ButtonType buttonType = ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.chooseFolderForDownloadTitle"),
                                Utils.getLocaleBundle().getString("automaticTranscriptionStatus.chooseFolderForDownload"),
                                Modality.WINDOW_MODAL,
                                Arrays.asList(new ETButtonType(ButtonType.CANCEL, false, true), chooseFolder))
                        .showAndWait();
                // Closing the dialog without choosing gives null or another button, and both lead
                // to IDLE.
                if (buttonType != null && buttonType.equals(chooseFolder.getButtonType())) {
                    File file = chooseAlternativeTranscriptLocation();
                    if (file != null) {
                        AutomaticTranscriptCreationInfo.get().setTranscriptLocation(file.toPath());
                        download.run();
                    } else {
                        StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
                    }
                } else {
                    StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
                }
            });
        }
    }

    /**
     * Connect to stomp via websockets.
     *
     * Server-side ID of project is required to assign stomp messages to this client.
     *
     * @param uuid Project uuid
     */
    public void connectToWebSocket(final String uuid) {
        // Opens the STOMP session for one project. MyStompSessionHandler receives the uuid and
        // this service, so it can match server messages to the project and call back into the
        // service.
        log.debug("Connecting to websocket for project {} ...", uuid);

        // A new handler is created for each connection attempt, while the underlying stomp client
        // is shared.
        var stompSessionHandler = new MyStompSessionHandler(uuid, this);
        StompHeaders headers = new StompHeaders();
        var authHeaders = CredentialsUtils.getAuthHeaders();
        // Unlike the Mono-returning methods, this throws directly. When called from the phase
        // listener, the exception surfaces on the thread that set GENERATING.
        if(authHeaders == null) {
            throw new NullPointerException("auth headers are empty.");
        }
        // Credentials travel as STOMP CONNECT headers. The WebSocket handshake headers below stay
        // empty.
        authHeaders.forEach(headers::add);
        var webSocketHttpHeaders = new WebSocketHttpHeaders();

        try {
            // Only exceptions thrown while starting connectAsync are caught here.
            getWebSocketClient().connectAsync(licenseServerUrl + "/stomp", webSocketHttpHeaders, headers, stompSessionHandler);
        } catch (Exception e) {
            log.error("Could not connect to websocket.", e);
            Utils.showGenericResponseServerErrorDialog();
        }
    }

    /**
     * Fetches the limit from GET /projects/maxUploadSize. On success it caches the value and sets
     * the retrieved flag, so getMaxUploadSize answers locally from then on.
     */
    private Mono<Long> retrieveMaxUploadSize() {
        log.debug("Getting max upload size ...");
        var headers = CredentialsUtils.getAuthHeadersConsumer();
        if (headers == null) {
            return Mono.error(NullPointerException::new);
        }
        var res = webClient.get()
                .uri("/projects/maxUploadSize")
                .headers(headers)
                .retrieve()
                .bodyToMono(Long.class)
                .onErrorResume(WebClientResponseException.class, Mono::error)
                .doOnSuccess(response -> {
                    // These fields are written only on success. A failed retrieval leaves the
                    // default and the false flag, so the next call tries again.
                    maxUploadSize = response;
                    maxUploadSizeRetrieved = true;
                    log.info("Retrieved maximum upload size for automatic transcript generation: {}.", maxUploadSize);
                });
        return res;
    }

    /**
     * Get the maximum size of one upload.
     *
     * @return The maximum upload size for one transcript (Project) in bytes
     */
    public Mono<Long> getMaxUploadSize() {
        // Until one retrieval succeeds, each call sends a new request and shows the generic
        // request error dialog on failure. Afterwards it returns the cached value without network
        // access.
        if (!maxUploadSizeRetrieved) {
            return retrieveMaxUploadSize().doOnError(e -> Utils.showGenericRequestErrorDialog());
        } else {
            return Mono.just(maxUploadSize);
        }
    }

    /**
     * Get status of currently running project.
     *
     * @return Http Response
     */
    public Mono<ResponseEntity<AutomaticTranscriptStatus>> getJobStatus() {
        // Fetches GET /projects/status and stores the body in latestStatus for bound UI.
        log.debug("Getting status of current project ...");
        var uri = webClient.get()
                .uri("/projects/status");

        var headers = CredentialsUtils.getAuthHeadersConsumer();
        if (headers == null) {
            return Mono.error(NullPointerException::new);
        }
        uri = uri.headers(headers);

        // HTTP error responses become a TransferException carrying the numeric status. Any 4xx is
        // labelled a client error, and every other status, such as 5xx, a server error.
        // Connection-level WebClientExceptions pass through unchanged.
        return uri.retrieve()
                .toEntity(AutomaticTranscriptStatus.class)
                .onErrorResume(WebClientException.class, e -> {
                    log.error("Got error", e);
                    if (e instanceof WebClientResponseException ex) {
                        if (ex.getStatusCode().is4xxClientError()) {
                            return Mono.error(new TransferException("Could not get project status because of client error.", ex.getStatusCode().value()));
                        } else {
                            return Mono.error(new TransferException("Could not get project status because of server error.", ex.getStatusCode().value()));
                        }
                    } else {
                        return Mono.error(e);
                    }
                })
                // set status to property.
                .doOnSuccess(
                        (res) -> {
                            // Runs only when a response entity is present, and stores its body,
                            // which may be null.
                            latestStatus.set(res.getBody());
                        }
                );


    }

    /**
     * Create an automatic transcription job / project.
     *
     * @param projectInformation The projcet information
     * @return Returns the project UUID as String
     */
    public Mono<ResponseEntity<String>> createAutomaticTranscriptionJob(AutomaticTranscriptCreationInfo projectInformation) {
        // Sends the creation info as a multipart part named "project" to POST /projects. The
        // returned entity body is the server's reply as a String.
        log.info("Creating project ...");
        var uri = webClient.post()
                .uri("/projects");

        var headers = CredentialsUtils.getAuthHeadersConsumer();
        if (headers == null) {
            return Mono.error(NullPointerException::new);
        }
        uri = uri.headers(headers);

        // BodyInserters.fromMultipartData with a name and value builds a single-part multipart
        // body; serialising projectInformation is left to the WebClient's codecs.
        return uri.body(BodyInserters.fromMultipartData("project", projectInformation))
                .retrieve()
                .toEntity(String.class)
                .onErrorResume(WebClientResponseException.class, Mono::error);
    }

    public void startUploadOfMediaFiles() {
        // Entry point for uploads. Changing the phase to UPLOADING makes the listener run
        // handleUploadingPhase. If the phase is already UPLOADING, nothing happens.
        StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.UPLOADING);
    }

    /**
     * Upload all the media files.
     * <p>
     * Parallel upload takes place.
     *
     * @return the persons whose media files were uploaded; errors with IllegalArgumentException if project uuid or persons are invalid.
     */
    private Mono<List<Person>> uploadMediaFiles() {
        // Checks its preconditions and then uploads every person's media file concurrently. It
        // emits the persons in list order, or the first error.
        log.debug("Uploading media files ...");
        // When reached from handleUploadingPhase the phase is already UPLOADING, so this branch
        // does not fire the listener again.
        if (!StatusService.getTransferProgressInfo().getPhase().equals(TransferProgressInfo.ClientGenerationPhase.UPLOADING)) {
            StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.UPLOADING);
        }

        // Failure here, such as an unreadable media file, becomes an IOException error signal. The
        // error handler then shows the "failed to read media file" dialog.
        try {
            StatusService.getTransferProgressInfo().calculateTotalLength();
        } catch (IOException e) {
            return Mono.error(e);
        }

        AutomaticTranscriptCreationInfo info = AutomaticTranscriptCreationInfo.get();
        // An empty person list or a blank uuid is rejected before any request. Both cases reach
        // handleMediaFileUploadError as IllegalArgumentException.
        if (info.getPersons().isEmpty()) {
            log.error("Could not upload media files. No persons added.");
            return Mono.error(IllegalArgumentException::new);
        }

        if (info.getUuid() == null || info.getUuid().isBlank()) {
            log.error("Could not upload media files. Uuid is empty.");
            return Mono.error(IllegalArgumentException::new);
        }

        // toList() forces the stream, so every asyncUploadMedia future is created right here and
        // all uploads start at once on pool threads. Flux.concat only consumes the results one
        // after another in list order. The first failing person ends the Flux with that error, and
        // uploads already running are not cancelled by it.
        return Flux.concat(info.getPersons().stream().map(person ->
                                Mono.fromFuture(
                                                asyncUploadMedia(info.getUuid(), person)
                                        )
                                        .handle((p, synchronousSink) -> {
                                            // uploadMedia reports failure by setting the exception
                                            // on the Person rather than throwing. This step turns
                                            // that into an error signal with the original
                                            // exception type, so the instanceof checks in
                                            // handleMediaFileUploadError see it directly.
                                            if (p.getException() == null) {
                                                synchronousSink.next(p);
                                            } else {
                                                synchronousSink.error(p.getException());
                                            }
                                        })
                                        .cast(Person.class)
                                        .doOnSuccess(p -> {
                                            // Records each person uuid as completed once its
                                            // upload has succeeded.
                                            StatusService.getTransferProgressInfo().getCompletedUploads().add(p.getUuid());
                                            log.info("Uploaded media file for person {}", p.getUuid());
                                        })
                                        .doOnError(throwable -> log.error("Upload of media file for person {} failed.", person.getUuid(), person.getException())))
                        .toList())
                .doOnComplete(() -> log.info("Upload media files for project {}", info.getUuid()))
                .collectList();
    }



    /**
     * Explicit error - HttpStatus 401.
     * User is not authorized to access the requested resource.
     */
    public void showUnauthorizedError() {
        String title = Utils.getLocaleBundle().getString("automaticTranscriptionStatus.unauthorizedTitle");
        String content = Utils.getLocaleBundle().getString("automaticTranscriptionStatus.unauthorized");
        // Bundle strings are read on the calling thread, and the dialog is posted to the JavaFX
        // thread, so this is callable from worker threads.
        Platform.runLater(
                () -> ETDialog
                        .createDialog(title, content, Modality.APPLICATION_MODAL, Collections.singletonList(new ETButtonType(ButtonType.OK, true, false)))
                        .showAndWait()
        );
    }

    private void handleMediaFileUploadError(Exception e) {
        log.error("Could not upload media file.", e);
        // Cleanup comes first: the phase goes to IDLE, and deleteTranscriptionJob aborts any
        // uploads still running and deletes the server project. The dialog chosen below is shown
        // afterwards.
        StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
        deleteTranscriptionJob().subscribe();
        // Branch order matters. RequestAbortedException and the socket and host exceptions are all
        // IOException subclasses, so they must be tested before the generic IOException branch.
        // Otherwise aborted or network failures would show the "failed to read media file" dialog.
        if (e instanceof IllegalArgumentException) {
            ExceptionAlert.get().showModal();
        } else if (e instanceof RequestAbortedException) {
            log.error("Media file upload was aborted");
        } else if (e instanceof NullPointerException) {
            log.error("Exception is a NullPointerException.");
            Utils.showGenericResponseServerErrorDialog();
        } else if (e instanceof WebClientRequestException
                || e instanceof SocketException
                || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException) {
            Utils.showGenericRequestErrorDialog();
        } else if (e instanceof IOException) {
            log.error("Exception is an IOException.");
            Platform.runLater(() -> {
                ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToUploadTitle"),
                                Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToReadMediaFile"),
                                Modality.WINDOW_MODAL, Collections.singletonList(new ETButtonType(ButtonType.OK, true, false)))
                        .showAndWait();
            });
        } else if (e instanceof TransferException ex) {
            log.error("Exception is a TransferException.");
            log.error("Status code: {}", ex.getStatus());
            // Status codes come from uploadMedia's TransferException, which carries any non-200
            // status. 401 shows the unauthorized dialog, 507 shows the quota dialog, 423, 400 and
            // 208 show the exception alert, and all others show the generic server error dialog.
            if (ex.getStatus() == HttpStatus.UNAUTHORIZED.value()) {
                log.error("User is not authorized to upload media.");
                showUnauthorizedError();
            } else if (ex.getStatus() == HttpStatus.LOCKED.value()) {
                log.error("Project is already running.");
                ExceptionAlert.get().showModal();
            } else if (ex.getStatus() == HttpStatus.BAD_REQUEST.value()) {
                log.error("Upload was not a multipart request.");
                ExceptionAlert.get().showModal();
            } else if (ex.getStatus() == HttpStatus.INSUFFICIENT_STORAGE.value()) {
                Platform.runLater(() -> ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.failedToUploadTitle"),
                        Utils.getLocaleBundle().getString("automaticTranscriptionStatus.quotaExceededWhileUploading"),
                        Modality.APPLICATION_MODAL, Collections.singletonList(new ETButtonType(ButtonType.OK, true, false))).showAndWait());
            } else if (ex.getStatus() == HttpStatus.ALREADY_REPORTED.value()) {
                log.error("File for speaker already uploaded.");
                ExceptionAlert.get().showModal();
                log.error("");
            } else {
                Utils.showGenericResponseServerErrorDialog();
            }
        } else {
            Utils.showGenericResponseServerErrorDialog();
        }
    }


    /**
     * Runs the blocking upload on the common ForkJoinPool through supplyAsync.
     */
    private CompletableFuture<Person> asyncUploadMedia(String projectUuid, Person person) {
        log.debug("Uploading file for person {} of project {}...", person.getUuid(), projectUuid);
        // uploadMedia never throws checked exceptions and reports failure on the Person, so the
        // supplier always completes normally.
        Supplier<Person> upload = () -> uploadMedia(projectUuid, person);
        return CompletableFuture.supplyAsync(upload);

    }

    /**
     * Upload file for one persons.
     *
     * @param projectUuid Project uuid
     * @param person      Person / speaker
     * @return the person, with its exception set if the upload failed
     * @throws NullPointerException     in case response is null
     */
    @NotNull
    private Person uploadMedia(String projectUuid, Person person) {
        // Builds and sends one multipart POST to {server}/projects/{projectUuid}/{personUuid} with
        // the file part "file". Progress is counted through the file body's listener. Outcome: the
        // person is returned, with its exception set on failure.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // MyFileBody reports written byte deltas to the listener below, which updates the shared
        // transfer progress.
        final MyFileBody fileBody = new MyFileBody(person.getMediaPath().toFile());
        // Every running upload adds to the same counters, so transferred is a total across all
        // speakers.
        fileBody.setListener(delta -> {
            StatusService.getTransferProgressInfo().writtenInCurrentWindow += delta;
            StatusService.getTransferProgressInfo().transferred += delta;
            // calculate rolling average 5 seconds:
            long diff = new Date().getTime() - StatusService.getTransferProgressInfo().secondsDate.getTime();
            // At least 1 second since secondsDate closes a window. Its byte count goes into
            // writtenPerSecond, and a gap above 1.5 seconds is logged as a warning.
            if (diff >= 1000) {
                if (diff > 1500) {
                    log.warn("High RTT for sending 4096b: {}ms!", diff);
                }
                StatusService.getTransferProgressInfo().secondsDate = new Date();
                StatusService.getTransferProgressInfo().writtenPerSecond.add(StatusService.getTransferProgressInfo().writtenInCurrentWindow);
                StatusService.getTransferProgressInfo().writtenInCurrentWindow = 0;
                // The list is capped at the 5 newest windows: after each add, the oldest entry is
                // dropped once the size reaches 6. getAverageWrittenPerSecond averages over these.
                if (StatusService.getTransferProgressInfo().writtenPerSecond.size() > 5) {
                    StatusService.getTransferProgressInfo().writtenPerSecond.removeFirst();
                }
            }
        });
        // Absolute URL, because this Apache client has no base URL. For example, the server URL,
        // "/projects/", "p1", "/" and "s1" give ".../projects/p1/s1".
        HttpPost post = new HttpPost(licenseServerUrl + projectsRoute + projectUuid + "/" + person.getUuid());
        // The client is built per upload and closed at the end of the try block.
        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            var authHeaders = CredentialsUtils.getAuthHeaders();
            if (authHeaders != null) {
                for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
                    post.addHeader(entry.getKey(), entry.getValue());
                }
            }
            builder.addPart("file", fileBody);
            post.setEntity(builder.build());
            // Registered just before execute, so cancelAllOngoingTransfers can abort this request
            // while it is sending. It is removed right after a response arrives.
            synchronized (ongoingRequests) { ongoingRequests.add(post); }
            CloseableHttpResponse response = httpClient.execute(post);
            synchronized (ongoingRequests) { ongoingRequests.remove(post); }
            // Only status 200 counts as success. Any other code, including other 2xx codes,
            // becomes a TransferException with that code for the error handler.
            if (response == null) throw new NullPointerException();
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new TransferException("Failed to upload: " + response.getStatusLine().getStatusCode(), response.getStatusLine().getStatusCode());
            } else {
                log.info("Uploaded file for person {} of project {}.", person.getUuid(), projectUuid);
            }
        } catch (IOException | TransferException e) {
            // interrupted by aborting the request. Do not count as error.
            if (post.isAborted()) {
                log.info("Upload has been aborted.");
                // After an abort, both an IOException and a TransferException are wrapped as
                // RequestAbortedException. The error handler then only logs a user cancellation
                // and shows no dialog.
                person.setException(new RequestAbortedException("request was aborted", e));
            } else {
                person.setException(e);
            }
        }
        // Always returns the same Person instance. Success and failure are distinguished by its
        // exception field.
        return person;
    }

    /**
     * Final step after a successful move. It resets the phase, offers to open the transcript, and
     * removes the project from the server.
     */
    private void finishProjectGeneration() {
        StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
        showSuccessfulDownloadDialog();
        // deleteTranscriptionJob also clears latestStatus and aborts anything still registered.
        // The subscription sends the DELETE and ignores its result.
        deleteTranscriptionJob().subscribe();
    }

    private void moveDownloadedTranscript(Path tmpEttFile) {
        log.debug("Moving downloaded transcript ...");
        try {
            // Picks a free path by appending " (n)" to the full file name, starting at 2. For
            // example, "a.ett" taken gives "a.ett (2)", and if that is also taken, "a.ett (3)".
            Path destination = AutomaticTranscriptCreationInfo.get().getTranscriptLocation();
            int i = 2;
            while (Files.exists(destination)) {
                destination = Path.of(destination.getParent().toString(), destination.getFileName() + " (" + i + ")");
                i++;
            }
            // Creates missing parent folders so a new destination folder does not make the move
            // fail.
            Files.createDirectories(destination.getParent());
            AutomaticTranscriptCreationInfo.get().setTranscriptLocation(destination);

            // Updates the stored location before moving, so the success dialog opens the renamed
            // path. The saved creation info is deleted only after the move succeeded and the
            // generation was finished.
            Files.move(tmpEttFile, destination);
            finishProjectGeneration();
            AutomaticTranscriptCreationInfo.get().deleteSavedFile();
            log.info("Moved downloaded transcript.");
        } catch (IOException e) {
            log.error("Could not move transcript.", e);
            // original destination is NOT WRITABLE
            Platform.runLater(() -> {
                // Any IOException here, from creating folders or moving, leads to this dialog on
                // the JavaFX thread. Choosing a new location retries the move. Cancelling goes to
                // IDLE and leaves the temp zip in place.
                ETButtonType chooseFolder = new ETButtonType(new ButtonType(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.chooseLocation"), ButtonBar.ButtonData.YES), true, false);
                ButtonType buttonType = ETDialog.createDialog(Utils.getLocaleBundle().getString("automaticTranscriptionStatus.folderNotWritableTitle"),
                                Utils.getLocaleBundle().getString("automaticTranscriptionStatus.folderNotWritable"),
                                Modality.APPLICATION_MODAL,
                                Arrays.asList(
                                        chooseFolder,
                                        new ETButtonType(ButtonType.CANCEL, false, true)))
                        .showAndWait();
                if (buttonType != null && buttonType.equals(chooseFolder.getButtonType())) {
                    File file = chooseAlternativeTranscriptLocation();
                    if (file != null) {
                        AutomaticTranscriptCreationInfo.get().setTranscriptLocation(file.toPath());
                        // Recursive retry, now on the JavaFX thread. If it fails again, the same
                        // dialog is offered again.
                        moveDownloadedTranscript(tmpEttFile);
                    } else {
                        StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
                    }
                } else {
                    StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
                }
            });
        }
    }


    /**
     * Returns the Average Written Per Second - a rolling average over the last 5 seconds.
     *
     * @return The average written per second over 5 seconds.
     */
    public Long getAverageWrittenPerSecond() {
        // Averages the per-second window totals kept by the upload listener and
        // updateTransferProgress. An empty list gives no average and this method returns null.
        OptionalDouble rollingAvg = StatusService.getTransferProgressInfo().writtenPerSecond.stream().mapToLong(f -> f).average();
        if (rollingAvg.isPresent()) {
            // Rounds up to the next multiple of 1000. For example, windows of 1500 and 2600
            // average 2050, which gives ceil(2.05) = 3, so 3000.
            return (long) (Math.ceil(rollingAvg.getAsDouble() / 1000.) * 1000);
        }
        return null;

    }

    /**
     * Asynchronous Download of a project.
     * <p>
     * The downloaded file is moved to the transcript location afterwards.
     *
     * @param info The automatic transcript creation info.
     * @return Mono completing when download and move have finished.
     */
    public Mono<Void> asyncDownloadTranscript(AutomaticTranscriptCreationInfo info) {
        log.debug("Downloading transcript {}...", info.getUuid());
        // Runs on the common ForkJoinPool. A null path means downloadTranscript already handled
        // the failure or the request was aborted, so only the phase is reset here.
        Runnable runnable = () -> {
            // path can be null when the download failed or was aborted, and the phase then goes
            // back to IDLE.
            Path path = downloadTranscript(info);
            if (path == null) {
                StatusService.getTransferProgressInfo().setPhase(TransferProgressInfo.ClientGenerationPhase.IDLE);
                return;
            }
            log.info("Downloaded transcript {}", info.getUuid());
            moveDownloadedTranscript(path);
        };
        // runAsync starts the work immediately. Subscribing to the returned Mono only observes
        // completion and does not trigger the download.
        return Mono.fromFuture(CompletableFuture.runAsync(runnable));
    }

    /**
     * Downloads the transcript with retry logic for timeout handling.
     * <p>
     * Will retry up to 3 times with 2-second delays between attempts if connection times out.
     *
     * @param info The automatic transcript creation info.
     * @return Path of the downloaded file, or null if download failed after all retries.
     */
    public Path downloadTranscript(AutomaticTranscriptCreationInfo info) {
        // Only timeouts lead to another attempt. Any other IOException shows the generic server
        // error dialog and returns null at once. A null from attemptDownload, meaning an error
        // response or an abort, is also returned immediately without a retry.
        int attempt = 1;

        // With 3 attempts, the sequence is attempt 1, a 2 s sleep, attempt 2, a 2 s sleep, attempt
        // 3, and then an error log and null.
        while (attempt <= MAX_DOWNLOAD_RETRIES) {
            try {
                return attemptDownload(info);
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                // Timeout exception - retry if we have attempts left
                log.warn("Attempt {} failed due to timeout: {}", attempt, e.getMessage());

                // No sleep after the last attempt. After an interrupted sleep, the interrupt flag
                // is restored and the loop still goes on to the next attempt.
                if (attempt < MAX_DOWNLOAD_RETRIES) {
                    log.info("Retrying in {} ms...", DOWNLOAD_RETRY_DELAY_MS);
                    try {
                        Thread.sleep(DOWNLOAD_RETRY_DELAY_MS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        log.warn("Retry sleep interrupted", ex);
                    }
                } else {
                    log.error("All {} attempts failed due to timeout", MAX_DOWNLOAD_RETRIES, e);
                }

                attempt++;
                // Continue loop to retry

            } catch (IOException e) {
                // Other IO exceptions - break the retry loop immediately
                log.error("Failed to download project on attempt {}: {}", attempt, e.getMessage(), e);
                // A timeout while streaming the body is first caught in handleSuccessfulResponse.
                // That shows the generic dialog and rethrows it, so it then comes back to the
                // timeout branch above for a retry.
                Utils.showGenericResponseServerErrorDialog();
                return null;
            }
        }
        return null;
    }

    /**
     * Single download attempt.
     * Throws SocketTimeoutException for retry logic.
     *
     * @param info The automatic transcript creation info.
     * @return Path of the downloaded file.
     */
    private Path attemptDownload(AutomaticTranscriptCreationInfo info) throws IOException {
        // One GET to {server}/projects/{uuid}/download. It returns the temp zip path, or null when
        // the response was an error or the download was aborted.
        HttpGet httpget = new HttpGet(licenseServerUrl + projectsRoute + info.getUuid() + "/download");
        // Registered before the client is even built, so a cancel during connection setup already
        // aborts it. The finally block below always unregisters it.
        synchronized (ongoingRequests) { ongoingRequests.add(httpget); }

        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {

            // Add auth headers
            var authHeaders = CredentialsUtils.getAuthHeaders();
            // Missing credentials do not stop the request; it is sent without auth headers and the
            // server's 401 is handled below.
            if (authHeaders != null) {
                authHeaders.forEach(httpget::addHeader);
            }

            // Execute request
            CloseableHttpResponse response = httpClient.execute(httpget);

            // Handle responses
            if (response == null) {
                log.error("Received null response from server");
                Utils.showGenericResponseServerErrorDialog();
                return null;
            }

            // The numeric status decides everything below. handleResponseErrors shows a dialog for
            // 401, 404 and any other code of 400 or higher.
            int statusCode = response.getStatusLine().getStatusCode();
            log.info("Status is: {} - {}", statusCode, response.getStatusLine().getReasonPhrase());

            // Handle error responses
            if (!handleResponseErrors(httpget, response, statusCode)) {
                return null; // Error already handled
            }

            // Process successful response
            return handleSuccessfulResponse(httpget, response);

        } finally {
            synchronized (ongoingRequests) { ongoingRequests.remove(httpget); }
        }
    }

    /**
     * Handle different error response codes.
     *
     * @param httpget    The http get request
     * @param response   The http response
     * @param statusCode The http status code
     *
     * @return true if we should continue, false if error was handled
     */
    private boolean handleResponseErrors(HttpGet httpget, HttpResponse response, int statusCode) {
        // 401 shows the unauthorized dialog and 404 shows the exception alert, while any other
        // status from 400 up shows the generic server error dialog. Statuses below 400 return true
        // and the body is processed as a download.
        if (statusCode == HttpStatus.UNAUTHORIZED.value()) {
            log.error("User is not authorized to download.");
            showUnauthorizedError();
        } else if (statusCode == HttpStatus.NOT_FOUND.value()) {
            log.error("Illegal state reached. Project should be ready to download but server says otherwise.");
            ExceptionAlert.get().showModal();
        } else if (statusCode >= 400) {
            log.error("Server error during project download: {}", statusCode);
            Utils.showGenericResponseServerErrorDialog();
        } else {
            return true; // No error, continue processing
        }
        // Unregisters the request after an error response.
        synchronized (ongoingRequests) { ongoingRequests.remove(httpget); }
        return false; // Error handled, don't continue
    }

    /**
     * Handle successful download response.
     *
     * @param httpget  the http get request
     * @param response The http response
     * @return Path of the downloaded temporary file, or null if the download was aborted
     * @throws IOException if writing the file fails
     */
    private Path handleSuccessfulResponse(HttpGet httpget, HttpResponse response) throws IOException {
        // A null entity means there is no body to save, so a dialog is shown and null is returned.
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            log.error("Failed to download project. Response entity is null.");
            Utils.showGenericResponseServerErrorDialog();
            return null;
        }

        // Initialize transfer progress
        long len = entity.getContentLength();
        log.debug("Total length of downloadable project zip: {}", len);
        // Apache reports a negative content length when the server does not state it, and that
        // value is stored as is.
        StatusService.getTransferProgressInfo().totalLength = len;


        // Stream download to file
        java.nio.file.Path tempZipFile = createTempDownloadFile();

        // Both streams are closed when the block ends, including on an early return or an
        // exception.
        try (InputStream is = entity.getContent();
             FileOutputStream fos = new FileOutputStream(tempZipFile.toFile())) {
            // False means the request was aborted mid-copy. The partial temp file is left on disk,
            // marked for deletion at exit, and null signals the abort.
            if (!copyStreamWithProgress(is, fos, httpget)) {
                return null;
            }
        } catch (java.io.IOException e) {
            log.error("Could not write temp zip file", e);
            Utils.showGenericResponseServerErrorDialog();
            // Rethrown after the dialog, so downloadTranscript can still decide between a retry
            // for a timeout and giving up.
            throw e; // Re-throw to allow retry logic to work
        }

        return tempZipFile;
    }

    /**
     * Create a temporary file for downloaded zip.
     *
     * @return Path of a temporary file for download
     */
    private java.nio.file.Path createTempDownloadFile() {
        // A random UUID in the name keeps parallel or repeated downloads from sharing a file. Only
        // the path is created here; the file itself appears when the FileOutputStream opens it.
        java.nio.file.Path tempZipFile = Main.getEasytranscriptTempDirectory().resolve("et3-" + UUID.randomUUID() + ".zip");
        // Removes leftovers such as aborted partial downloads when the JVM exits. A file already
        // moved away is simply no longer there to delete.
        tempZipFile.toFile().deleteOnExit();
        return tempZipFile;
    }

    /**
     * Copy the stream from the accepted HttpGet into the supplied output stream
     *
     * @param is          Input stream to read from
     * @param fos         the file output stream
     * @param httpRequest the http request
     * @return false if the request was aborted, true if the stream was copied completely
     */
    private boolean copyStreamWithProgress(InputStream is, FileOutputStream fos, HttpGet httpRequest) throws IOException {
        // Copies in 8192-byte chunks and checks for an abort after every read. A chunk read after
        // the abort is not written.
        byte[] buffer = new byte[8192];
        int bytesRead;
        Date first = new Date();
        while ((bytesRead = is.read(buffer)) != -1) {
            // Returning false, rather than throwing, keeps an abort apart from real I/O errors,
            // which do go through the retry and dialog logic.
            if (httpRequest.isAborted()) {
                return false;
            }
            fos.write(buffer, 0, bytesRead);
            updateTransferProgress(bytesRead, first);
        }
        return true;
    }

    /**
     * Update transfer progress tracking.
     *
     * @param bytesRead the amount of bytes read
     */
    private void updateTransferProgress(int bytesRead, Date first) {
        // Same counters as the upload listener. Here a window closes only after strictly more than
        // 1 second, and there is no slow-network warning.
        StatusService.getTransferProgressInfo().transferred += bytesRead;
        StatusService.getTransferProgressInfo().writtenInCurrentWindow += bytesRead;

        // first is the shared window start passed in by copyStreamWithProgress. It is changed in
        // place below so the next window starts now.
        if (new Date().getTime() - first.getTime() > 1000) {
            StatusService.getTransferProgressInfo().writtenPerSecond.add(StatusService.getTransferProgressInfo().writtenInCurrentWindow);
            StatusService.getTransferProgressInfo().writtenInCurrentWindow = 0;
            if (StatusService.getTransferProgressInfo().writtenPerSecond.size() > 5) {
                StatusService.getTransferProgressInfo().writtenPerSecond.removeFirst();
            }
            // Each window stores only the bytes counted since the last reset, and at most 5
            // windows are kept.
            first.setTime(new Date().getTime());
        }
    }

    private void showSuccessfulDownloadDialog() {
        log.debug("Showing successful download dialog...");

        // Yes opens the moved transcript through closeDialog, which wraps
        // loadTranscriptService.openTranscript. No just closes the dialog.
        Runnable openDialog = () -> {
            ETDialog dialog = ETDialog.createDialog(
                    Utils.getLocaleBundle().getString("automaticTranscriptionStatus.successfullyDownloadedTitle"),
                    Utils.getLocaleBundle().getString("automaticTranscriptionStatus.successfullyDownloaded"),
                    Modality.APPLICATION_MODAL,
                    Arrays.asList(
                            new ETButtonType(ButtonType.YES, true, false),
                            new ETButtonType(ButtonType.NO, false, true)
                    )
            );

            // Kept above other windows so the result is noticed even when the main window is in
            // the background.
            dialog.getStage().setAlwaysOnTop(true);

            ButtonType buttonType = dialog.showAndWait();

            // Reads the stored location when the user answers, which is the final path chosen by
            // moveDownloadedTranscript, including any " (n)" suffix.
            if (ButtonType.YES.equals(buttonType)) {
                log.debug("Opening downloaded transcript ...");
                Path p = AutomaticTranscriptCreationInfo.get().getTranscriptLocation();
                closeDialog.showAndWait(() -> loadTranscriptService.openTranscript(p));
            }
        };

        // Runs on the JavaFX thread. If a transcript is currently loading, the dialog waits for
        // exactly one change of the loading property and then opens.
        Platform.runLater(() -> {
            if (statusService.isTranscriptLoading()) {
                EventStreams.changesOf(statusService.transcriptLoadingProperty())
                        .subscribeForOne(booleanChange -> openDialog.run());
            } else {
                openDialog.run();
            }
        });
    }


    /**
     * Choose new location for transcript
     *
     * @return Returns the chosen file
     */
    private File chooseAlternativeTranscriptLocation() {
        log.warn("Original transcript location was not usable. Choosing alternative transcript location ...");
        // Save dialog filtered to .ett files, starting in the last folder used. Must run on the
        // JavaFX thread, as both callers do. Returns null when the user cancels.
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(
                Transcript.getEttFilter()
        );
        if (Main.getRecentOpenedFileChooserPath() != null) {
            fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
        }
        File file = fileChooser.showSaveDialog(GUIState.getMainStage());
        if (file != null) {
            // Remembers the chosen folder so the next chooser opens there.
            Main.setRecentOpenedFileChooserPath(file.toPath().getParent().toFile());
        }
        return file;
    }

    /**
     * Delete active transcription job.
     * <p>
     * Cancels all ongoing transfers before deleting.
     *
     * @return Returns the response of the delete request; errors with NullPointerException if auth headers are null.
     */
    public Mono<ResponseEntity<Void>> deleteTranscriptionJob() {
        // Side effects happen at call time, even if the returned Mono is never subscribed:
        // latestStatus is cleared, every in-flight transfer is aborted, and the phase goes to
        // IDLE. Only the DELETE /projects request waits for subscription.
        log.debug("Deleting active project ...");
        latestStatus.set(null);
        cancelAllOngoingTransfers();
        var request = webClient.delete().uri("/projects");
        var headers = CredentialsUtils.getAuthHeadersConsumer();
        if (headers == null) {
            // As elsewhere, missing credentials become a NullPointerException error signal. The
            // local cleanup above has already happened by then.
            return Mono.error(NullPointerException::new);
        }
        request = request.headers(headers);
        // Success and failure are only logged here. Callers in this class subscribe without
        // handlers, so a failed delete shows no dialog.
        return request.retrieve()
                .toBodilessEntity()
                .onErrorResume(WebClientResponseException.class, Mono::error)
                .doOnSuccess(voidResponseEntity -> {
                    log.info("Deleted active project.");
                })
                .doOnError(throwable -> {
                    log.error("Failed to delete transcription job.", throwable);
                });
    }

}
