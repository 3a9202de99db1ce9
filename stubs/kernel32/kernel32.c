/*
 * Stand-in for the Windows kernel (kernel32.dll), which this Linux machine lacks.
 * Exports the five named event functions that gmc.windows.Windows calls. An event is a
 * POSIX named semaphore, so it is shared between processes: a count above 0 means set.
 * A manual-reset event is put back after each wait, so it stays set. The reset mode is
 * kept by the handle that created the event; a handle from OpenEventA treats it as
 * manual-reset. The name goes when the handle that created it is closed.
 */
#include <errno.h>
#include <fcntl.h>
#include <semaphore.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define WAIT_OBJECT_0   0x00000000
#define WAIT_TIMEOUT    0x00000102
#define WAIT_FAILED     0xFFFFFFFF
#define INFINITE        0xFFFFFFFF

typedef struct {
    sem_t *sem;
    int manual;
    int owner;
    char name[256];
} EVENT;

static EVENT *open_event(const char *name, int create, int manual, int initial)
{
    EVENT *ev;
    if (name == NULL) return NULL;
    ev = calloc(1, sizeof(EVENT));
    if (ev == NULL) return NULL;
    snprintf(ev->name, sizeof(ev->name), "/%s", name);
    ev->manual = manual;
    ev->sem = SEM_FAILED;
    if (create) {
        ev->sem = sem_open(ev->name, O_CREAT | O_EXCL, 0600, initial ? 1 : 0);
        ev->owner = (ev->sem != SEM_FAILED);
    }
    if (ev->sem == SEM_FAILED && (!create || errno == EEXIST)) {
        ev->sem = sem_open(ev->name, 0);
    }
    if (ev->sem == SEM_FAILED) {
        free(ev);
        return NULL;
    }
    return ev;
}

void *CreateEventA(void *attrs, int manual, int initial, const char *name)
{
    return open_event(name, 1, manual, initial);
}

void *OpenEventA(unsigned int access, int inherit, const char *name)
{
    return open_event(name, 0, 1, 0);
}

int SetEvent(void *handle)
{
    EVENT *ev = handle;
    int value = 0;
    if (ev == NULL || sem_getvalue(ev->sem, &value) != 0) return 0;
    if (value > 0) return 1;
    return sem_post(ev->sem) == 0;
}

unsigned int WaitForSingleObject(void *handle, unsigned int ms)
{
    EVENT *ev = handle;
    struct timespec ts;
    int rc;
    if (ev == NULL) return WAIT_FAILED;
    if (ms == INFINITE) {
        while ((rc = sem_wait(ev->sem)) != 0 && errno == EINTR);
    }
    else {
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_sec += ms / 1000;
        ts.tv_nsec += (long)(ms % 1000) * 1000000L;
        if (ts.tv_nsec >= 1000000000L) {
            ts.tv_sec++;
            ts.tv_nsec -= 1000000000L;
        }
        while ((rc = sem_timedwait(ev->sem, &ts)) != 0 && errno == EINTR);
    }
    if (rc != 0) return (errno == ETIMEDOUT ? WAIT_TIMEOUT : WAIT_FAILED);
    if (ev->manual) sem_post(ev->sem);
    return WAIT_OBJECT_0;
}

int CloseHandle(void *handle)
{
    EVENT *ev = handle;
    if (ev == NULL) return 0;
    sem_close(ev->sem);
    if (ev->owner) sem_unlink(ev->name);
    free(ev);
    return 1;
}
