/*
 * The calculator's engine, libinfinitycalculator-jni. Numbers are exact GMP rationals; square
 * roots and the series for e, pi, sin and cos are worked in fixed point to GUARD_PLACES decimal
 * places beyond the implicit precision. Long computations and the benchmark run on worker threads
 * that report back through MainActivity.computationDoneCallback and
 * BenchmarkActivity.benchmarkFinishedCallback.
 */
#include <jni.h>
#include <gmp.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Return codes, as MainActivity.handleReturnValue reads them. */
#define VALUE_UNCHANGED 0
#define VALUE_UPDATED 1
#define VALUE_UPDATED_AND_FLASH 2
#define VALUE_UPDATED_WAIT 3

#define GUARD_PLACES 10
#define MAX_PRECISION 100000
#define MAX_TAYLOR_SERIES_ITERATIONS 100000
/* The benchmark's fixed task: pi to this many places, whatever the settings. */
#define BENCHMARK_PLACES 80000

enum { SQUARE, CUBE, SQRT, INV, ROUND };
enum { COMPUTE_E, COMPUTE_PI, COMPUTE_SIN, COMPUTE_COS };

/* A run of series on a worker. Bumping run stops the worker of the earlier run at its next term. */
typedef struct
{
    long run;
    long done, total; /* terms */
} job_t;

typedef struct
{
    int kind, degrees;
    long places, iterations, run;
    mpq_t x;
} computation_t;

static JavaVM *vm;
static jclass main_activity_class, benchmark_activity_class;
static jmethodID computation_done_callback, benchmark_finished_callback;

/* Guards all the state below; never held while Java is called. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int implicit_precision = 100, explicit_precision = 100, taylor_series_iterations = 1000;

/* The shown value is entry while typing, else value. acc holds the left operand of pending. */
static mpq_t value, acc, memory;
static char *entry;
static int typing, pending, fresh, error, has_memory, degrees, computing;
static job_t computation_job, benchmark_job;
static float benchmark_time;

/* Counts one term of run; 0 once that run was aborted or replaced. */
static int step(job_t *job, long run)
{
    pthread_mutex_lock(&lock);
    int going = job->run == run;
    if (going && job->done < job->total)
        job->done++;
    pthread_mutex_unlock(&lock);
    return going;
}

static float progress(job_t *job)
{
    pthread_mutex_lock(&lock);
    float fraction = job->total > 0 ? (float) job->done / job->total : 0;
    pthread_mutex_unlock(&lock);
    return fraction;
}

static long at_most(long terms, long max_terms)
{
    return terms < max_terms ? terms : max_terms;
}

/* About how many terms x^n / n!, n = power_step k, take to fall below 10^-places. */
static long factorial_series_terms(double log10_x, int power_step, long places, long max_terms)
{
    double log10_term = 0;
    long n = 0;
    while (log10_term > -places && n / power_step < max_terms)
        log10_term += log10_x - log10((double) ++n);
    return at_most(n / power_step + 1, max_terms);
}

static long atan_terms(double m, long places, long max_terms)
{
    return at_most((long) (places / (2 * log10(m))) + 1, max_terms);
}

static long pi_terms(long places, long max_terms)
{
    return atan_terms(5, places, max_terms) + atan_terms(239, places, max_terms);
}

/* sum = atan(1/m) * one, until a term is 0 or after max_terms terms. */
static int atan_inverse(mpz_t sum, unsigned long m, const mpz_t one, job_t *job, long run, long max_terms)
{
    mpz_t power, term;
    mpz_inits(power, term, NULL);
    mpz_tdiv_q_ui(power, one, m);
    mpz_set_ui(sum, 0);
    int going = 1;
    for (long k = 0; going && k < max_terms && mpz_sgn(power); k++)
    {
        going = step(job, run);
        mpz_tdiv_q_ui(term, power, 2 * k + 1);
        if (k % 2)
            mpz_sub(sum, sum, term);
        else
            mpz_add(sum, sum, term);
        mpz_tdiv_q_ui(power, power, m * m);
    }
    mpz_clears(power, term, NULL);
    return going;
}

/* pi = pi * one by Machin's formula, 16 atan(1/5) - 4 atan(1/239). */
static int pi_series(mpz_t pi, const mpz_t one, job_t *job, long run, long max_terms)
{
    mpz_t a;
    mpz_init(a);
    int going = atan_inverse(pi, 5, one, job, run, max_terms) && atan_inverse(a, 239, one, job, run, max_terms);
    mpz_mul_ui(pi, pi, 16);
    mpz_submul_ui(pi, a, 4);
    mpz_clear(a);
    return going;
}

/* sum = e * one = sum of one / k!. */
static int e_series(mpz_t sum, const mpz_t one, job_t *job, long run, long max_terms)
{
    mpz_t term;
    mpz_init_set(term, one);
    mpz_set_ui(sum, 0);
    int going = 1;
    for (long k = 0; going && k < max_terms && mpz_sgn(term); k++)
    {
        going = step(job, run);
        mpz_add(sum, sum, term);
        mpz_tdiv_q_ui(term, term, k + 1);
    }
    mpz_clear(term);
    return going;
}

/* sum = sin(x) * one, or cos(x) * one, for x = x_fixed / one. */
static int trig_series(mpz_t sum, const mpz_t x_fixed, int cosine, const mpz_t one, job_t *job, long run, long max_terms)
{
    mpz_t x2, x2_part, term;
    mpz_inits(x2, x2_part, term, NULL);
    mp_bitcnt_t bits = mpz_sizeinbase(one, 2) - 1;
    mpz_mul(x2, x_fixed, x_fixed);
    mpz_tdiv_q_2exp(x2, x2, bits);
    mpz_set(term, cosine ? one : x_fixed);
    mpz_set_ui(sum, 0);
    int going = 1;
    for (long k = 0; going && k < max_terms && mpz_sgn(term); k++)
    {
        going = step(job, run);
        mpz_add(sum, sum, term);
        /* The next term: times -x^2 / ((n + 1)(n + 2)), n being this term's power. Only as many
           of x^2's top bits as the shrinking term has, and 64 more, reach the last place. */
        mp_bitcnt_t term_bits = mpz_sizeinbase(term, 2) + 64;
        mp_bitcnt_t dropped = bits > term_bits ? bits - term_bits : 0;
        mpz_tdiv_q_2exp(x2_part, x2, dropped);
        mpz_mul(term, term, x2_part);
        mpz_tdiv_q_2exp(term, term, bits - dropped);
        mpz_tdiv_q_ui(term, term, 2 * k + 1 + !cosine);
        mpz_tdiv_q_ui(term, term, 2 * k + 2 + !cosine);
        mpz_neg(term, term);
    }
    mpz_clears(x2, x2_part, term, NULL);
    return going;
}

static void to_fixed(mpz_t fixed, const mpq_t q, const mpz_t one)
{
    mpz_mul(fixed, mpq_numref(q), one);
    mpz_tdiv_q(fixed, fixed, mpq_denref(q));
}

static void from_fixed(mpq_t q, const mpz_t fixed, const mpz_t one)
{
    mpq_set_num(q, fixed);
    mpq_set_den(q, one);
    mpq_canonicalize(q);
}

static void power_of_ten(mpz_t out, long places)
{
    mpz_ui_pow_ui(out, 10, places);
}

/* The fixed point's one: a power of two at least 10^places, so that scaling back is a shift. */
static void fixed_one(mpz_t one, long places)
{
    mpz_set_ui(one, 1);
    mpz_mul_2exp(one, one, (mp_bitcnt_t) (places * M_LN10 / M_LN2) + 1);
}

/* result = sin or cos of x (in degrees if asked), x first reduced to [-pi, pi). */
static int trig(mpq_t result, computation_t *c, const mpz_t one)
{
    mpz_t whole, fixed, one_pi;
    mpq_t pi, two_pi, x, turns;
    mpz_inits(whole, fixed, one_pi, NULL);
    mpq_inits(pi, two_pi, x, turns, NULL);
    /* pi to as many more places as x has whole digits keeps the reduction exact to c->places. */
    mpz_tdiv_q(whole, mpq_numref(c->x), mpq_denref(c->x));
    fixed_one(one_pi, c->places + mpz_sizeinbase(whole, 10));
    int going = pi_series(fixed, one_pi, &computation_job, c->run, c->iterations);
    from_fixed(pi, fixed, one_pi);
    mpq_set(x, c->x);
    if (c->degrees)
    {
        mpq_mul(x, x, pi);
        mpq_set_ui(turns, 180, 1);
        mpq_div(x, x, turns);
    }
    /* x - 2 pi floor((x + pi) / (2 pi)) */
    mpq_add(two_pi, pi, pi);
    mpq_add(turns, x, pi);
    mpq_div(turns, turns, two_pi);
    mpz_fdiv_q(whole, mpq_numref(turns), mpq_denref(turns));
    mpq_set_z(turns, whole);
    mpq_mul(turns, turns, two_pi);
    mpq_sub(x, x, turns);
    to_fixed(whole, x, one);
    going = going && trig_series(fixed, whole, c->kind == COMPUTE_COS, one, &computation_job, c->run, c->iterations);
    from_fixed(result, fixed, one);
    mpz_clears(whole, fixed, one_pi, NULL);
    mpq_clears(pi, two_pi, x, turns, NULL);
    return going;
}

static void call_java(jclass java_class, jmethodID method, int code)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    (*env)->CallStaticVoidMethod(env, java_class, method, (jint) code);
    (*vm)->DetachCurrentThread(vm);
}

static void *computation_worker(void *arg)
{
    computation_t *c = arg;
    mpz_t one, sum;
    mpq_t result;
    mpz_inits(one, sum, NULL);
    mpq_init(result);
    fixed_one(one, c->places);
    int going;
    if (c->kind == COMPUTE_SIN || c->kind == COMPUTE_COS)
        going = trig(result, c, one);
    else
    {
        if (c->kind == COMPUTE_E)
            going = e_series(sum, one, &computation_job, c->run, c->iterations);
        else
            going = pi_series(sum, one, &computation_job, c->run, c->iterations);
        from_fixed(result, sum, one);
    }
    pthread_mutex_lock(&lock);
    if (going)
    {
        mpq_set(value, result);
        typing = 0;
        fresh = 1;
    }
    computing = 0;
    pthread_mutex_unlock(&lock);
    mpz_clears(one, sum, NULL);
    mpq_clears(result, c->x, NULL);
    free(c);
    call_java(main_activity_class, computation_done_callback, going ? VALUE_UPDATED_AND_FLASH : VALUE_UNCHANGED);
    return NULL;
}

static int start_worker(void *(*worker)(void *), void *arg)
{
    pthread_t thread;
    if (pthread_create(&thread, NULL, worker, arg))
        return 0;
    pthread_detach(thread);
    return 1;
}

/* The calculator's state changes; each runs under the lock. */

static int set_entry(const char *text)
{
    free(entry);
    entry = strdup(text);
    typing = fresh = 1;
    return VALUE_UPDATED;
}

static int append(char c)
{
    size_t length = strlen(entry);
    entry = realloc(entry, length + 2);
    entry[length] = c;
    entry[length + 1] = 0;
    return VALUE_UPDATED;
}

/* Makes a typed entry the value. */
static void commit(void)
{
    if (!typing)
        return;
    char *digits = malloc(strlen(entry) + 1), *d = digits;
    long places = 0;
    for (const char *c = entry; *c; c++)
    {
        if (*c == '.')
            places = strlen(c + 1);
        else
            *d++ = *c;
    }
    *d = 0;
    mpz_set_str(mpq_numref(value), digits, 10);
    power_of_ten(mpq_denref(value), places);
    mpq_canonicalize(value);
    free(digits);
    typing = 0;
}

static int all_clear(int unused)
{
    typing = pending = fresh = error = 0;
    mpq_set_ui(value, 0, 1);
    mpq_set_ui(acc, 0, 1);
    return VALUE_UPDATED;
}

static int set_error(void)
{
    all_clear(0);
    error = 1;
    return VALUE_UPDATED;
}

static int digit(int d)
{
    if (!typing)
        set_entry("0");
    size_t length = strlen(entry);
    if (entry[length - 1] == '0' && (length == 1 || (length == 2 && entry[0] == '-')))
    {
        entry[length - 1] = '0' + d;
        return VALUE_UPDATED;
    }
    long digits = 0;
    for (const char *c = entry; *c; c++)
        digits += *c >= '0' && *c <= '9';
    if (digits >= explicit_precision)
        return VALUE_UNCHANGED;
    return append('0' + d);
}

static int dot(int unused)
{
    if (!typing)
        set_entry("0");
    if (strchr(entry, '.'))
        return VALUE_UNCHANGED;
    return append('.');
}

static int backspace(int unused)
{
    if (!typing)
        return VALUE_UNCHANGED;
    entry[strlen(entry) - 1] = 0;
    if (!entry[0] || !strcmp(entry, "-"))
        set_entry("0");
    return VALUE_UPDATED;
}

static int negate(int unused)
{
    if (!typing)
    {
        mpq_neg(value, value);
        fresh = 1;
    }
    else if (entry[0] == '-')
        memmove(entry, entry + 1, strlen(entry));
    else
    {
        append(0);
        memmove(entry + 1, entry, strlen(entry) + 1);
        entry[0] = '-';
    }
    return VALUE_UPDATED;
}

/* acc = acc op b; 0 for a zero divisor. mod is a - b trunc(a / b). */
static int apply(int op, const mpq_t b)
{
    if ((op == '/' || op == '%') && !mpq_sgn(b))
        return 0;
    if (op == '+')
        mpq_add(acc, acc, b);
    else if (op == '-')
        mpq_sub(acc, acc, b);
    else if (op == '*')
        mpq_mul(acc, acc, b);
    else if (op == '/')
        mpq_div(acc, acc, b);
    else
    {
        mpq_t q;
        mpq_init(q);
        mpq_div(q, acc, b);
        mpz_tdiv_q(mpq_numref(q), mpq_numref(q), mpq_denref(q));
        mpz_set_ui(mpq_denref(q), 1);
        mpq_mul(q, q, b);
        mpq_sub(acc, acc, q);
        mpq_clear(q);
    }
    return 1;
}

static int operator_pressed(int op)
{
    commit();
    if (pending && fresh)
    {
        if (!apply(pending, value))
            return set_error();
        mpq_set(value, acc);
    }
    else if (!pending)
        mpq_set(acc, value);
    pending = op;
    fresh = 0;
    return VALUE_UPDATED;
}

static int equals(int unused)
{
    commit();
    if (pending)
    {
        if (!apply(pending, value))
        {
            set_error();
            return VALUE_UPDATED_AND_FLASH;
        }
        mpq_set(value, acc);
        pending = 0;
    }
    fresh = 0;
    return VALUE_UPDATED_AND_FLASH;
}

/* out = q * scale rounded to a whole number, half away from zero. */
static void round_half_away(mpz_t out, const mpq_t q, const mpz_t scale)
{
    mpz_t twice_den;
    mpz_init(twice_den);
    mpz_mul_2exp(twice_den, mpq_denref(q), 1);
    mpz_abs(out, mpq_numref(q));
    mpz_mul(out, out, scale);
    mpz_mul_2exp(out, out, 1);
    mpz_add(out, out, mpq_denref(q));
    mpz_fdiv_q(out, out, twice_den);
    if (mpq_sgn(q) < 0)
        mpz_neg(out, out);
    mpz_clear(twice_den);
}

static int function(int f)
{
    commit();
    if ((f == INV && !mpq_sgn(value)) || (f == SQRT && mpq_sgn(value) < 0))
        return set_error();
    mpq_t q;
    mpz_t one;
    mpq_init(q);
    mpz_init_set_ui(one, 1);
    if (f == SQUARE)
        mpq_mul(value, value, value);
    else if (f == CUBE)
    {
        mpq_mul(q, value, value);
        mpq_mul(value, value, q);
    }
    else if (f == INV)
        mpq_inv(value, value);
    else if (f == SQRT)
    {
        /* floor(sqrt(value * one^2)) / one */
        power_of_ten(one, implicit_precision + GUARD_PLACES);
        mpz_mul(mpq_numref(q), mpq_numref(value), one);
        mpz_mul(mpq_numref(q), mpq_numref(q), one);
        mpz_tdiv_q(mpq_numref(q), mpq_numref(q), mpq_denref(value));
        mpz_sqrt(mpq_numref(q), mpq_numref(q));
        from_fixed(value, mpq_numref(q), one);
    }
    else if (f == ROUND)
    {
        round_half_away(mpq_numref(q), value, one);
        mpq_set_z(value, mpq_numref(q));
    }
    mpq_clear(q);
    mpz_clear(one);
    fresh = 1;
    return VALUE_UPDATED;
}

static int memory_add(int sign)
{
    commit();
    if (!has_memory)
        mpq_set_ui(memory, 0, 1);
    if (sign > 0)
        mpq_add(memory, memory, value);
    else
        mpq_sub(memory, memory, value);
    has_memory = 1;
    return VALUE_UPDATED;
}

static int memory_read(int unused)
{
    if (!has_memory)
        return VALUE_UNCHANGED;
    mpq_set(value, memory);
    typing = 0;
    fresh = 1;
    return VALUE_UPDATED;
}

static int memory_clear(int unused)
{
    has_memory = 0;
    return VALUE_UPDATED;
}

static int angle_unit(int in_degrees)
{
    degrees = in_degrees;
    return VALUE_UNCHANGED;
}

static int start_computation(int kind)
{
    commit();
    computation_t *c = malloc(sizeof *c);
    c->kind = kind;
    c->degrees = degrees;
    c->places = implicit_precision + GUARD_PLACES;
    c->iterations = taylor_series_iterations;
    c->run = ++computation_job.run;
    mpq_init(c->x);
    mpq_set(c->x, value);
    computation_job.done = 0;
    if (kind == COMPUTE_E)
        computation_job.total = factorial_series_terms(0, 1, c->places, c->iterations);
    else if (kind == COMPUTE_PI)
        computation_job.total = pi_terms(c->places, c->iterations);
    else
        computation_job.total = pi_terms(c->places, c->iterations)
                + factorial_series_terms(log10(M_PI), 2, c->places, c->iterations);
    if (!start_worker(computation_worker, c))
    {
        mpq_clear(c->x);
        free(c);
        return VALUE_UNCHANGED;
    }
    computing = 1;
    return VALUE_UPDATED_WAIT;
}

/* A button press: nothing while a computation runs; after an error the press starts afresh. */
static jint press(int (*action)(int), int arg)
{
    pthread_mutex_lock(&lock);
    int result = VALUE_UNCHANGED;
    if (!computing)
    {
        int after_error = error;
        if (error)
            all_clear(0);
        result = action(arg);
        if (after_error && result == VALUE_UNCHANGED)
            result = VALUE_UPDATED;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

#define MAIN(type, name) JNIEXPORT type JNICALL Java_com_dormefen_infinitycalculator_MainActivity_##name(JNIEnv *env, jobject this)
#define BUTTON(name, action, arg) MAIN(jint, nativePressedButton##name) { return press(action, arg); }

BUTTON(0, digit, 0) BUTTON(1, digit, 1) BUTTON(2, digit, 2) BUTTON(3, digit, 3) BUTTON(4, digit, 4)
BUTTON(5, digit, 5) BUTTON(6, digit, 6) BUTTON(7, digit, 7) BUTTON(8, digit, 8) BUTTON(9, digit, 9)
BUTTON(Dot, dot, 0) BUTTON(Negate, negate, 0) BUTTON(Backspace, backspace, 0) BUTTON(AC, all_clear, 0)
BUTTON(MemPlus, memory_add, 1) BUTTON(MemMinus, memory_add, -1)
BUTTON(MemRead, memory_read, 0) BUTTON(MemClear, memory_clear, 0)
BUTTON(E, start_computation, COMPUTE_E) BUTTON(Pi, start_computation, COMPUTE_PI)
BUTTON(Sin, start_computation, COMPUTE_SIN) BUTTON(Cos, start_computation, COMPUTE_COS)
BUTTON(Rad, angle_unit, 0) BUTTON(Deg, angle_unit, 1)
BUTTON(Exp2, function, SQUARE) BUTTON(Exp3, function, CUBE) BUTTON(Sqrt, function, SQRT)
BUTTON(Inv, function, INV) BUTTON(Round, function, ROUND)
BUTTON(Plus, operator_pressed, '+') BUTTON(Minus, operator_pressed, '-')
BUTTON(Mul, operator_pressed, '*') BUTTON(Div, operator_pressed, '/') BUTTON(Mod, operator_pressed, '%')
BUTTON(Equals, equals, 0)

MAIN(void, nativePressedButtonAbort)
{
    pthread_mutex_lock(&lock);
    if (computing)
        computation_job.run++;
    pthread_mutex_unlock(&lock);
}

/* Plain decimal, rounded to implicit precision places, without trailing zeros. */
MAIN(jstring, nativeGetDisplayValue)
{
    pthread_mutex_lock(&lock);
    char *text;
    if (error || typing)
        text = strdup(error ? "Error" : entry);
    else
    {
        mpz_t n, scale;
        mpz_inits(n, scale, NULL);
        power_of_ten(scale, implicit_precision);
        round_half_away(n, value, scale);
        int negative = mpz_sgn(n) < 0;
        mpz_abs(n, n);
        char *digits = mpz_get_str(NULL, 10, n);
        size_t length = strlen(digits), places = implicit_precision;
        size_t whole = length > places ? length - places : 1;
        text = malloc(whole + places + 3);
        char *t = text;
        if (negative)
            *t++ = '-';
        /* Pads with leading zeros to one whole digit and the places. */
        for (size_t i = 0; i < whole + places; i++)
        {
            if (i == whole)
                *t++ = '.';
            size_t from_end = whole + places - i;
            *t++ = from_end > length ? '0' : digits[length - from_end];
        }
        while (t[-1] == '0' && places--)
            t--;
        if (t[-1] == '.')
            t--;
        *t = 0;
        free(digits);
        mpz_clears(n, scale, NULL);
    }
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

MAIN(jboolean, nativeGetDisplayValueScrollToBottom)
{
    return typing && !error;
}

MAIN(jboolean, nativeHasMemoryValue)
{
    return has_memory;
}

MAIN(jfloat, nativeGetComputationProgressBarValue)
{
    return progress(&computation_job);
}

MAIN(jint, nativeGetImplicitPrecision)
{
    return implicit_precision;
}

#define SETTINGS(type, name) JNIEXPORT type JNICALL Java_com_dormefen_infinitycalculator_SettingsActivity_##name
#define SETTING(name, variable, max) \
    SETTINGS(jint, nativeGet##name)(JNIEnv *env, jclass c) { return variable; } \
    SETTINGS(jint, nativeGetMax##name)(JNIEnv *env, jclass c) { return max; } \
    SETTINGS(void, nativeSet##name)(JNIEnv *env, jclass c, jint v) \
    { \
        pthread_mutex_lock(&lock); \
        variable = v < 1 ? 1 : v > max ? max : v; \
        pthread_mutex_unlock(&lock); \
    }

SETTING(ImplicitPrecision, implicit_precision, MAX_PRECISION)
SETTING(ExplicitPrecision, explicit_precision, MAX_PRECISION)
SETTING(TaylorSeriesIterations, taylor_series_iterations, MAX_TAYLOR_SERIES_ITERATIONS)

static void *benchmark_worker(void *arg)
{
    long run = (long) arg;
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    mpz_t one, pi;
    mpz_inits(one, pi, NULL);
    fixed_one(one, BENCHMARK_PLACES);
    int going = pi_series(pi, one, &benchmark_job, run, BENCHMARK_PLACES);
    clock_gettime(CLOCK_MONOTONIC, &end);
    mpz_clears(one, pi, NULL);
    pthread_mutex_lock(&lock);
    going = going && benchmark_job.run == run;
    if (going)
        benchmark_time = (end.tv_sec - start.tv_sec) + (end.tv_nsec - start.tv_nsec) / 1e9;
    pthread_mutex_unlock(&lock);
    if (going)
        call_java(benchmark_activity_class, benchmark_finished_callback, 0);
    return NULL;
}

#define BENCHMARK(type, screen, name) JNIEXPORT type JNICALL Java_com_dormefen_infinitycalculator_##screen##_##name(JNIEnv *env, jobject this)

BENCHMARK(void, BenchmarkActivity, nativeBenchmarkStart)
{
    pthread_mutex_lock(&lock);
    long run = ++benchmark_job.run;
    benchmark_job.done = 0;
    benchmark_job.total = pi_terms(BENCHMARK_PLACES, BENCHMARK_PLACES);
    pthread_mutex_unlock(&lock);
    start_worker(benchmark_worker, (void *) run);
}

BENCHMARK(void, BenchmarkActivity, nativeBenchmarkAbort)
{
    pthread_mutex_lock(&lock);
    benchmark_job.run++;
    pthread_mutex_unlock(&lock);
}

BENCHMARK(jfloat, BenchmarkActivity, nativeBenchmarkGetProgressValue)
{
    return progress(&benchmark_job);
}

BENCHMARK(jfloat, BenchmarkResultActivity, nativeBenchmarkGetComputationTime)
{
    return benchmark_time;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *java_vm, void *reserved)
{
    JNIEnv *env;
    vm = java_vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* Native threads' FindClass would miss the app's class loader, so the classes are kept here. */
    main_activity_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dormefen/infinitycalculator/MainActivity"));
    benchmark_activity_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dormefen/infinitycalculator/BenchmarkActivity"));
    computation_done_callback = (*env)->GetStaticMethodID(env, main_activity_class, "computationDoneCallback", "(I)V");
    benchmark_finished_callback = (*env)->GetStaticMethodID(env, benchmark_activity_class, "benchmarkFinishedCallback", "()V");
    mpq_inits(value, acc, memory, NULL);
    entry = strdup("0");
    return JNI_VERSION_1_6;
}
