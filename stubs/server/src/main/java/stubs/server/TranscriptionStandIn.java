// Stand-in server, not the real services (see stubs/server/README.md).
package stubs.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.databind.ObjectMapper;

/**
 * Stand-in server (not the real services): the automatic-transcription routes under
 * {@code /projects}. It does no speech recognition: a started job reports made-up progress (one
 * step per speaker) on {@code /topic/projects/<uuid>}, and its result is a transcript built from
 * the job itself by {@link TranscriptBuilder}. One job per device ({@code X-Device-ID}), kept in
 * memory only.
 */
@RestController
@RequestMapping("/projects")
public class TranscriptionStandIn {

    private static final String DEVICE_HEADER = "X-Device-ID";

    private final SimpMessagingTemplate messaging;
    private final ObjectMapper objectMapper;
    private final Map<String, Job> jobsByDevice = new ConcurrentHashMap<>();
    private final ScheduledExecutorService progress = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in-transcription");
        thread.setDaemon(true);
        return thread;
    });

    @Value("${standin.stt.step-ms}")
    private long stepMs;

    @Value("${standin.stt.max-upload-size}")
    private long maxUploadSize;

    @Value("${standin.stt.transcript-version}")
    private String transcriptVersion;

    public TranscriptionStandIn(SimpMessagingTemplate messaging, ObjectMapper objectMapper) {
        this.messaging = messaging;
        this.objectMapper = objectMapper;
    }

    @GetMapping("/maxUploadSize")
    public ResponseEntity<Long> maxUploadSize(@RequestHeader(value = DEVICE_HEADER, required = false) String device) {
        return device == null || device.isBlank() ? unauthorized() : ResponseEntity.ok(maxUploadSize);
    }

    /** Creates the device's job from the "project" part; answers its uuid, or 429 while the device has one. */
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<String> create(@RequestHeader(value = DEVICE_HEADER, required = false) String device,
                                         @RequestPart("project") String project) {
        if (device == null || device.isBlank()) {
            return unauthorized();
        }
        Project parsed = objectMapper.readValue(project, Project.class);
        if (parsed.persons() == null || parsed.persons().isEmpty()) {
            return ResponseEntity.badRequest().build();
        }
        Job job = new Job(UUID.randomUUID().toString(), parsed);
        if (jobsByDevice.putIfAbsent(device, job) != null) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
        }
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(job.uuid);
    }

    /** Takes one speaker's media file; only its name and size are kept. */
    @PostMapping(path = "/{uuid}/{personUuid}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<Void> upload(@RequestHeader(value = DEVICE_HEADER, required = false) String device,
                                       @PathVariable String uuid, @PathVariable String personUuid,
                                       @RequestPart("file") MultipartFile file) {
        Job job = job(device, uuid);
        if (job == null) {
            return device == null ? unauthorized() : ResponseEntity.notFound().build();
        }
        if (job.person(personUuid) == null) {
            return ResponseEntity.notFound().build();
        }
        synchronized (job) {
            if (job.status.status() != State.NOT_RUNNING) {
                return ResponseEntity.status(HttpStatus.LOCKED).build();
            }
            job.uploads.put(personUuid, new TranscriptBuilder.Upload(file.getOriginalFilename(), file.getSize()));
        }
        return ResponseEntity.ok().build();
    }

    /** Starts the job once every speaker's file arrived. */
    @PostMapping("/{uuid}")
    public ResponseEntity<Void> start(@RequestHeader(value = DEVICE_HEADER, required = false) String device,
                                      @PathVariable String uuid) {
        Job job = job(device, uuid);
        if (job == null) {
            return device == null ? unauthorized() : ResponseEntity.notFound().build();
        }
        synchronized (job) {
            if (job.status.status() != State.NOT_RUNNING || job.uploads.size() < job.project.persons().size()) {
                return ResponseEntity.badRequest().build();
            }
            job.report(new Status(job.uuid, State.READY, eta(job, 0), 0));
            job.steps = progress.scheduleWithFixedDelay(() -> step(job), stepMs, stepMs, TimeUnit.MILLISECONDS);
        }
        return ResponseEntity.ok().build();
    }

    /** The device's job, or 204 without a body when it has none. */
    @GetMapping("/status")
    public ResponseEntity<Status> status(@RequestHeader(value = DEVICE_HEADER, required = false) String device) {
        if (device == null || device.isBlank()) {
            return unauthorized();
        }
        Job job = jobsByDevice.get(device);
        return job == null ? ResponseEntity.noContent().build() : ResponseEntity.ok(job.status);
    }

    /** The transcript (.ett) of a finished job. */
    @GetMapping("/{uuid}/download")
    public ResponseEntity<byte[]> download(@RequestHeader(value = DEVICE_HEADER, required = false) String device,
                                           @PathVariable String uuid) {
        Job job = job(device, uuid);
        if (job == null || job.result == null) {
            return device == null ? unauthorized() : ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(job.result.length).body(job.result);
    }

    /** Drops the device's job, running or not. */
    @DeleteMapping
    public ResponseEntity<Void> delete(@RequestHeader(value = DEVICE_HEADER, required = false) String device) {
        if (device == null || device.isBlank()) {
            return unauthorized();
        }
        Job job = jobsByDevice.remove(device);
        if (job == null) {
            return ResponseEntity.notFound().build();
        }
        synchronized (job) {
            if (job.steps != null) {
                job.steps.cancel(false);
            }
        }
        return ResponseEntity.ok().build();
    }

    /**
     * One step of the made-up progress: READY, then RUNNING once per speaker (currentPerson counts
     * the speakers done), then FINISHED with the result built.
     */
    private void step(Job job) {
        synchronized (job) {
            int persons = job.project.persons().size();
            int done = job.status.status() == State.READY ? 0 : job.status.currentPerson() + 1;
            if (done < persons) {
                job.report(new Status(job.uuid, State.RUNNING, eta(job, done), done));
                return;
            }
            try {
                job.result = TranscriptBuilder.build(job.project, job.uploads, transcriptVersion);
                job.report(new Status(job.uuid, State.FINISHED, 0, persons));
            } catch (RuntimeException e) {
                job.report(new Status(job.uuid, State.ERROR, -1, job.status.currentPerson()));
            }
            job.steps.cancel(false);
        }
    }

    private long eta(Job job, int done) {
        return Math.max(1, (job.project.persons().size() - done + 1) * stepMs / 1000);
    }

    private Job job(String device, String uuid) {
        Job job = device == null ? null : jobsByDevice.get(device);
        return job != null && job.uuid.equals(uuid) ? job : null;
    }

    private static <T> ResponseEntity<T> unauthorized() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }

    @PreDestroy
    void stop() {
        progress.shutdownNow();
    }

    /** A job: what the program sent, the uploads received, its last status and, once finished, the result. */
    private final class Job {
        final String uuid;
        final Project project;
        final Map<String, TranscriptBuilder.Upload> uploads = new ConcurrentHashMap<>();
        volatile Status status;
        volatile byte[] result;
        ScheduledFuture<?> steps;

        Job(String uuid, Project project) {
            this.uuid = uuid;
            this.project = project;
            this.status = new Status(uuid, State.NOT_RUNNING, -1, 0);
        }

        Project.Person person(String personUuid) {
            return project.persons().stream().filter(p -> personUuid.equals(p.uuid())).findFirst().orElse(null);
        }

        void report(Status next) {
            status = next;
            messaging.convertAndSend("/topic/projects/" + uuid, next);
        }
    }

    /** Job states, named as the program reads them. */
    enum State { NOT_RUNNING, READY, RUNNING, FINISHED, ERROR }

    /** The status the program reads over REST and STOMP: eta in seconds, currentPerson = speakers done. */
    public record Status(String uuid, State status, long eta, int currentPerson) {
    }

    /** The part of the program's job description the stand-in uses. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Project(String usedETVersion, String language, List<Person> persons) {

        public Project {
            persons = persons == null ? List.of() : new ArrayList<>(persons);
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public record Person(String uuid, String firstname, String lastname, Long duration, Properties properties) {

            String name() {
                return lastname == null || lastname.isBlank() ? firstname : firstname + " " + lastname;
            }

            long startOffset() {
                return properties == null ? 0 : properties.startOffset();
            }
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public record Properties(long startOffset) {
        }
    }
}
