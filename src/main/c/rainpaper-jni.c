/*
 * rainpaper-jni: the rain-on-glass simulation (simulation.RainSimulator) and the quad batcher that
 * draws its drops and the snowflakes (graphics.QuadRenderer).
 *
 * Positions are in pixels of the area that setArea gives, y pointing down. A quad is six vertices
 * of one vec4 attribute, iPosition (location 0): x and y in pixels, then the texture coordinates
 * of its cell in the texture strip (square cells side by side). GL is reached through
 * android.opengl.GLES20, so the drawing goes wherever the Java side's GL calls go.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Cells of images/shapes.png */
#define CELL_DROP 0
#define CELL_WIPE 1

/* ---- quad renderer ---- */

typedef struct {
    float *vertices;
    int count;      /* vertices */
    int capacity;   /* vertices */
    int cells;      /* cells in the bound texture strip */
    int cellSize;   /* their side in pixels */
} Quads;

static jclass gGles;
static jmethodID gActiveTexture, gBindTexture, gBindBuffer, gEnableAttrib, gDisableAttrib,
        gAttribPointer, gDrawArrays;
static jmethodID gTextureWidth, gTextureHeight, gTextureName;
static jfieldID gQuadHandle, gDropHandle;
static jfieldID gFlakeShape, gFlakeX, gFlakeY, gFlakeScale, gFlakeRotation;
static jmethodID gListSize, gListGet;

#define GL_TRIANGLES 0x0004
#define GL_FLOAT 0x1406
#define GL_TEXTURE_2D 0x0DE1
#define GL_TEXTURE0 0x84C0
#define GL_ARRAY_BUFFER 0x8892

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_graphics_QuadRenderer_init(JNIEnv *env, jclass cls) {
    gGles = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/opengl/GLES20"));
    gActiveTexture = (*env)->GetStaticMethodID(env, gGles, "glActiveTexture", "(I)V");
    gBindTexture = (*env)->GetStaticMethodID(env, gGles, "glBindTexture", "(II)V");
    gBindBuffer = (*env)->GetStaticMethodID(env, gGles, "glBindBuffer", "(II)V");
    gEnableAttrib = (*env)->GetStaticMethodID(env, gGles, "glEnableVertexAttribArray", "(I)V");
    gDisableAttrib = (*env)->GetStaticMethodID(env, gGles, "glDisableVertexAttribArray", "(I)V");
    gAttribPointer = (*env)->GetStaticMethodID(env, gGles, "glVertexAttribPointer",
            "(IIIZILjava/nio/Buffer;)V");
    gDrawArrays = (*env)->GetStaticMethodID(env, gGles, "glDrawArrays", "(III)V");

    jclass texture = (*env)->FindClass(env, "org/ralderel/rainpaper/graphics/gles/Texture");
    gTextureWidth = (*env)->GetMethodID(env, texture, "getWidth", "()I");
    gTextureHeight = (*env)->GetMethodID(env, texture, "getHeight", "()I");
    gTextureName = (*env)->GetMethodID(env, texture, "getName", "()I");

    gQuadHandle = (*env)->GetFieldID(env, cls, "mHandle", "J");

    jclass flake = (*env)->FindClass(env, "org/ralderel/rainpaper/simulation/Snowflake");
    gFlakeShape = (*env)->GetFieldID(env, flake, "mShapeIndex", "I");
    gFlakeX = (*env)->GetFieldID(env, flake, "mPositionX", "D");
    gFlakeY = (*env)->GetFieldID(env, flake, "mPositionY", "D");
    gFlakeScale = (*env)->GetFieldID(env, flake, "mScale", "D");
    gFlakeRotation = (*env)->GetFieldID(env, flake, "mRotation", "D");

    jclass list = (*env)->FindClass(env, "java/util/List");
    gListSize = (*env)->GetMethodID(env, list, "size", "()I");
    gListGet = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
}

static Quads *quads(JNIEnv *env, jobject renderer) {
    return (Quads *) (intptr_t) (*env)->GetLongField(env, renderer, gQuadHandle);
}

JNIEXPORT jlong JNICALL
Java_org_ralderel_rainpaper_graphics_QuadRenderer_construct(JNIEnv *env, jclass cls) {
    Quads *q = calloc(1, sizeof(Quads));
    q->cells = 1;
    return (jlong) (intptr_t) q;
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_graphics_QuadRenderer_free(JNIEnv *env, jobject self) {
    Quads *q = quads(env, self);
    if (q) {
        free(q->vertices);
        free(q);
    }
}

/* Adds a quad centred on (x, y) with the given half extents, rotated by angle (radians). */
static void add_quad(Quads *q, double x, double y, double halfW, double halfH, double angle, int cell) {
    if (q->count + 6 > q->capacity) {
        int capacity = q->capacity ? q->capacity * 2 : 6 * 256;
        float *grown = realloc(q->vertices, (size_t) capacity * 4 * sizeof(float));
        if (!grown) {
            return;
        }
        q->vertices = grown;
        q->capacity = capacity;
    }
    double c = cos(angle), s = sin(angle);
    float u0 = (float) (cell % q->cells) / q->cells, u1 = u0 + 1.0f / q->cells;
    static const double corners[6][2] = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
    float *v = q->vertices + q->count * 4;
    for (int i = 0; i < 6; i++) {
        double dx = corners[i][0] * halfW, dy = corners[i][1] * halfH;
        v[i * 4 + 0] = (float) (x + dx * c - dy * s);
        v[i * 4 + 1] = (float) (y + dx * s + dy * c);
        v[i * 4 + 2] = corners[i][0] < 0 ? u0 : u1;
        v[i * 4 + 3] = corners[i][1] < 0 ? 0.0f : 1.0f;
    }
    q->count += 6;
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_graphics_QuadRenderer_prepare(JNIEnv *env, jobject self, jobject texture) {
    Quads *q = quads(env, self);
    q->count = 0;
    int width = (*env)->CallIntMethod(env, texture, gTextureWidth);
    int height = (*env)->CallIntMethod(env, texture, gTextureHeight);
    q->cells = height > 0 && width >= height ? width / height : 1;
    q->cellSize = height;
    (*env)->CallStaticVoidMethod(env, gGles, gActiveTexture, GL_TEXTURE0);
    (*env)->CallStaticVoidMethod(env, gGles, gBindTexture, GL_TEXTURE_2D,
            (*env)->CallIntMethod(env, texture, gTextureName));
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_graphics_QuadRenderer_addSnowflakeQuads(JNIEnv *env, jobject self, jobject flakes) {
    Quads *q = quads(env, self);
    jint n = (*env)->CallIntMethod(env, flakes, gListSize);
    for (jint i = 0; i < n; i++) {
        jobject flake = (*env)->CallObjectMethod(env, flakes, gListGet, i);
        /* a flake at scale 1 is as large as its cell */
        double half = q->cellSize / 2.0 * (*env)->GetDoubleField(env, flake, gFlakeScale);
        add_quad(q, (*env)->GetDoubleField(env, flake, gFlakeX), (*env)->GetDoubleField(env, flake, gFlakeY),
                half, half, (*env)->GetDoubleField(env, flake, gFlakeRotation),
                (*env)->GetIntField(env, flake, gFlakeShape));
        (*env)->DeleteLocalRef(env, flake);
    }
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_graphics_QuadRenderer_finish(JNIEnv *env, jobject self) {
    Quads *q = quads(env, self);
    if (q->count == 0) {
        return;
    }
    jobject buffer = (*env)->NewDirectByteBuffer(env, q->vertices, (jlong) q->count * 4 * sizeof(float));
    /* the vertices come from client memory, not from a bound buffer object */
    (*env)->CallStaticVoidMethod(env, gGles, gBindBuffer, GL_ARRAY_BUFFER, 0);
    (*env)->CallStaticVoidMethod(env, gGles, gEnableAttrib, 0);
    (*env)->CallStaticVoidMethod(env, gGles, gAttribPointer, 0, 4, GL_FLOAT, JNI_FALSE, 16, buffer);
    (*env)->CallStaticVoidMethod(env, gGles, gDrawArrays, GL_TRIANGLES, 0, q->count);
    (*env)->CallStaticVoidMethod(env, gGles, gDisableAttrib, 0);
    (*env)->DeleteLocalRef(env, buffer);
    q->count = 0;
}

/* ---- rain simulator ---- */

typedef struct Drop {
    double x, y, r;
    double spreadX, spreadY;
    double velocityX, velocityY;
    double lastSpawn, nextSpawn;
    double shrinkSpeed;
    int parent;         /* index of the drop that left this one as a trail, or -1 */
    int isNew;
    int alive;
    int markedForCleanup;
    double cleanTimer;
    long age;           /* ticks since the drop was made */
} Drop;

typedef struct {
    double x, y, half;
} Wipe;

typedef struct {
    double minRadius, maxRadius;
    int dynamicPerTick;
    double dynamicChance;
    int staticPerTick;
    double staticChance;
    double trailRate;
    double collisionRadius, collisionRadiusIncrease;
    double collisionBoost, collisionBoostMultiplier;
    double wipeRadiusMultiplier;
    double gravityChance;
    double trailScaleMin, trailScaleMax;
    double minStaticSize, maxStaticSize;
    double skidChance, skidMin, skidMax;
} Properties;

typedef struct {
    Properties p;
    double width, height;
    uint64_t seed;
    Drop *drops;
    int dropCount, dropCapacity;
    Drop *statics;      /* static drops added since they were last drawn */
    int staticCount, staticCapacity;
    Wipe *wipes;        /* areas wiped since they were last drawn */
    int wipeCount, wipeCapacity;
} Simulator;

static jfieldID gSimHandle;

static double rnd(Simulator *s) {
    s->seed ^= s->seed << 13;
    s->seed ^= s->seed >> 7;
    s->seed ^= s->seed << 17;
    return (double) (s->seed >> 11) / 9007199254740992.0;
}

static double range(Simulator *s, double from, double to) {
    return from + (to - from) * rnd(s);
}

/* Makes room for one more element; lists stop growing at MAX_ITEMS until they are drawn. */
#define MAX_ITEMS 65536
#define GROW(array, count, capacity) \
    ((count) < (capacity) || ((count) < MAX_ITEMS \
        && ((array) = realloc((array), sizeof(*(array)) * ((capacity) = (capacity) ? (capacity) * 2 : 64))) != NULL))

static Simulator *sim(JNIEnv *env, jobject self) {
    if (!gSimHandle) {
        gSimHandle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mHandle", "J");
    }
    return (Simulator *) (intptr_t) (*env)->GetLongField(env, self, gSimHandle);
}

JNIEXPORT jlong JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_construct(JNIEnv *env, jclass cls) {
    Simulator *s = calloc(1, sizeof(Simulator));
    s->seed = 0x9E3779B97F4A7C15ULL ^ (uint64_t) (intptr_t) s;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_free(JNIEnv *env, jobject self) {
    Simulator *s = sim(env, self);
    if (s) {
        free(s->drops);
        free(s->statics);
        free(s->wipes);
        free(s);
    }
}

static double field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->GetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"));
}

static int intField(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_setProperties(JNIEnv *env, jobject self, jobject props) {
    Simulator *s = sim(env, self);
    jclass c = (*env)->GetObjectClass(env, props);
    Properties *p = &s->p;
    p->minRadius = field(env, props, c, "mMinRadius");
    p->maxRadius = field(env, props, c, "mMaxRadius");
    p->dynamicPerTick = intField(env, props, c, "mDynamicRaindropsPerTick");
    p->dynamicChance = field(env, props, c, "mDynamicRaindropChance");
    p->staticPerTick = intField(env, props, c, "mStaticDropsPerTick");
    p->staticChance = field(env, props, c, "mStaticRaindropChance");
    p->trailRate = field(env, props, c, "mTrailRate");
    p->collisionRadius = field(env, props, c, "mCollisionRadius");
    p->collisionRadiusIncrease = field(env, props, c, "mCollisionRadiusIncrease");
    p->collisionBoost = field(env, props, c, "mCollisionBoost");
    p->collisionBoostMultiplier = field(env, props, c, "mCollisionBoostMultiplier");
    p->wipeRadiusMultiplier = field(env, props, c, "mWipeRadiusMultiplier");
    p->gravityChance = field(env, props, c, "mGravityChance");
    p->trailScaleMin = field(env, props, c, "mTrailScaleMin");
    p->trailScaleMax = field(env, props, c, "mTrailScaleMax");
    p->minStaticSize = field(env, props, c, "mMinStaticDropSize");
    p->maxStaticSize = field(env, props, c, "mMaxStaticDropSize");
    p->skidChance = field(env, props, c, "mSkidChance");
    p->skidMin = field(env, props, c, "mSkidMinAmount");
    p->skidMax = field(env, props, c, "mSkidMaxAmount");
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_setArea(JNIEnv *env, jobject self, jdouble w, jdouble h) {
    Simulator *s = sim(env, self);
    s->width = w;
    s->height = h;
}

static Drop *add_drop(Simulator *s, double x, double y, double r, int parent) {
    if (!GROW(s->drops, s->dropCount, s->dropCapacity)) {
        return NULL;
    }
    Drop *d = &s->drops[s->dropCount++];
    memset(d, 0, sizeof(Drop));
    d->x = x;
    d->y = y;
    d->r = r;
    d->parent = parent;
    d->isNew = 1;
    d->alive = 1;
    return d;
}

static void add_wipe(Simulator *s, double x, double y, double half) {
    if (GROW(s->wipes, s->wipeCount, s->wipeCapacity)) {
        s->wipes[s->wipeCount++] = (Wipe) {x, y, half};
    }
}

/* One step of the simulation: spawning, gravity, trails, collisions, wiping and clean-up. */
JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_tick(JNIEnv *env, jobject self) {
    Simulator *s = sim(env, self);
    Properties *p = &s->p;
    if (s->width <= 0 || s->height <= 0) {
        return;
    }

    for (int i = 0; i < p->staticPerTick; i++) {
        if (rnd(s) < p->staticChance && GROW(s->statics, s->staticCount, s->staticCapacity)) {
            Drop *d = &s->statics[s->staticCount++];
            memset(d, 0, sizeof(Drop));
            d->x = range(s, 0, s->width);
            d->y = range(s, 0, s->height);
            d->r = range(s, p->minStaticSize, p->maxStaticSize);
        }
    }

    for (int i = 0; i < p->dynamicPerTick; i++) {
        if (rnd(s) < p->dynamicChance) {
            /* small drops are more common than large ones */
            double r = p->minRadius + pow(rnd(s), 3) * (p->maxRadius - p->minRadius);
            Drop *d = add_drop(s, range(s, 0, s->width), range(s, -s->height * 0.1, s->height * 0.95), r, -1);
            if (d) {
                d->velocityY = 1 + (r - p->minRadius) * 0.1 + rnd(s) * 2;
                d->spreadX = 1.5;
                d->spreadY = 1.5;
            }
        }
    }

    int count = s->dropCount;
    for (int i = 0; i < count; i++) {
        Drop *d = &s->drops[i];
        if (!d->alive) {
            continue;
        }
        d->isNew = 0;
        d->age++;

        if (d->markedForCleanup) {
            d->cleanTimer -= 1;
            if (d->cleanTimer <= 0) {
                d->alive = 0;
            }
            continue;
        }

        /* gravity takes hold of larger drops more readily */
        if (d->velocityY <= 0 && rnd(s) < p->gravityChance * (d->r / p->maxRadius)) {
            d->velocityY = 1 + rnd(s) * (d->r / p->maxRadius) * 4;
        }

        if (d->shrinkSpeed > 0) {
            d->r -= d->shrinkSpeed;
            if (d->r <= 0) {
                d->alive = 0;
                continue;
            }
        }

        /* moving drops leave trail drops behind */
        d->lastSpawn += d->velocityY * p->trailRate;
        if (d->velocityY > 0 && d->lastSpawn > d->nextSpawn && d->r > p->minRadius * 0.5) {
            Drop *trail = add_drop(s, d->x + range(s, -d->r, d->r) * 0.1, d->y - d->r * 0.01,
                    d->r * range(s, p->trailScaleMin, p->trailScaleMax), i);
            d = &s->drops[i];
            if (trail) {
                trail->spreadY = d->velocityY * 0.1;
                trail->shrinkSpeed = trail->r * 0.002;
            }
            d->r *= 0.97;
            d->lastSpawn = 0;
            d->nextSpawn = range(s, p->minRadius, p->maxRadius) - d->velocityY * 2 * p->trailRate
                    + (p->maxRadius - d->r);
        }

        d->spreadX *= 0.4;
        d->spreadY *= 0.7;

        if (d->velocityY > 0) {
            if (rnd(s) < p->skidChance) {
                d->velocityX += range(s, p->skidMin, p->skidMax) * (rnd(s) < 0.5 ? -1 : 1) * 0.1;
            }
            d->y += d->velocityY;
            d->x += d->velocityX;
            /* friction against the glass slows the drop, and it stops when small */
            d->velocityY -= fmax(1, p->minRadius * 0.5 - d->velocityY) * 0.1 * 0.05;
            if (d->velocityY < 0 || d->r < p->minRadius * 0.25) {
                d->velocityY = 0;
            }
            /* a drop that stopped slowly dries up */
            if (d->velocityY == 0 && d->shrinkSpeed == 0) {
                d->shrinkSpeed = d->r * 0.002;
            }
            d->velocityX *= 0.7;
            add_wipe(s, d->x, d->y, d->r * p->collisionRadius + fabs(d->velocityX) * p->wipeRadiusMultiplier * d->r);
        }

        if (d->y - d->r > s->height || d->x + d->r < 0 || d->x - d->r > s->width) {
            d->alive = 0;
            continue;
        }

        /* a moving drop takes in the drops it runs into, except its own trail */
        if (d->velocityY > 0) {
            for (int j = 0; j < count; j++) {
                Drop *o = &s->drops[j];
                if (j == i || !o->alive || o->markedForCleanup || o->parent == i || d->parent == j) {
                    continue;
                }
                double dx = o->x - d->x, dy = o->y - d->y;
                double reach = (d->r + o->r) * (p->collisionRadius + p->collisionRadiusIncrease * (double) d->age);
                if (dx * dx + dy * dy < reach * reach && o->r <= d->r * 1.5) {
                    double a = M_PI * d->r * d->r, b = M_PI * o->r * o->r * 0.8;
                    d->r = fmin(sqrt((a + b) / M_PI), p->maxRadius * 1.2);
                    d->velocityY += p->collisionBoost + d->velocityY * p->collisionBoostMultiplier;
                    d->spreadX = 0.4;
                    d->spreadY = 0;
                    o->markedForCleanup = 1;
                    o->cleanTimer = 1;
                }
            }
        }
    }

    /* clean-up: drop the dead ones, keeping parent links by index */
    int *remap = malloc(sizeof(int) * (size_t) (s->dropCount ? s->dropCount : 1));
    int kept = 0;
    for (int i = 0; i < s->dropCount; i++) {
        remap[i] = s->drops[i].alive ? kept++ : -1;
    }
    kept = 0;
    for (int i = 0; i < s->dropCount; i++) {
        if (s->drops[i].alive) {
            Drop d = s->drops[i];
            d.parent = d.parent >= 0 ? remap[d.parent] : -1;
            s->drops[kept++] = d;
        }
    }
    s->dropCount = kept;
    free(remap);
}

JNIEXPORT jboolean JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_hasDynamicRaindrops(JNIEnv *env, jobject self) {
    return sim(env, self)->dropCount > 0;
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_addDynamicRaindropsToRenderer(JNIEnv *env, jobject self, jobject renderer) {
    Simulator *s = sim(env, self);
    Quads *q = quads(env, renderer);
    for (int i = 0; i < s->dropCount; i++) {
        Drop *d = &s->drops[i];
        add_quad(q, d->x, d->y, d->r * (1 + d->spreadX) * 0.5, d->r * (1 + d->spreadY) * 0.5, 0, CELL_DROP);
    }
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_addStaticRaindropsToRenderer(JNIEnv *env, jobject self, jobject renderer) {
    Simulator *s = sim(env, self);
    Quads *q = quads(env, renderer);
    for (int i = 0; i < s->staticCount; i++) {
        Drop *d = &s->statics[i];
        add_quad(q, d->x, d->y, d->r, d->r, 0, CELL_DROP);
    }
    /* the render target keeps them from now on */
    s->staticCount = 0;
}

JNIEXPORT void JNICALL
Java_org_ralderel_rainpaper_simulation_RainSimulator_addWipeQuadsToRenderer(JNIEnv *env, jobject self, jobject renderer, jint w, jint h) {
    Simulator *s = sim(env, self);
    Quads *q = quads(env, renderer);
    double sx = s->width > 0 ? w / s->width : 1, sy = s->height > 0 ? h / s->height : 1;
    for (int i = 0; i < s->wipeCount; i++) {
        Wipe *wipe = &s->wipes[i];
        add_quad(q, wipe->x * sx, wipe->y * sy, wipe->half * sx, wipe->half * sy, 0, CELL_WIPE);
    }
    s->wipeCount = 0;
}
